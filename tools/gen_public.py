#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines to its id
in the hand-written R.java (aapt v1 only pins an id that values/ also declares, so the layouts'
ids are declared here too). Run after adding or removing a resource: tools/gen_public.py"""
import glob, os, re
R = 'src/main/java/com/elnono/popitka2/R.java'
ids, cls = {}, None
for line in open(R):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cls = m.group(1)
    m = re.match(r'\s*public static int (\w+) = (\d+);', line)
    if m: ids[(cls, m.group(1))] = int(m.group(2))
defined, layout_ids = set(), set()
for f in sorted(glob.glob('src/main/res/*/*')):
    folder, name = os.path.basename(os.path.dirname(f)).split('-')[0], os.path.basename(f)
    if folder == 'values':
        if name == 'public.xml': continue
        for t, n in re.findall(r'<(color|string|style|dimen|array|string-array)\s+name="([^"]+)"', open(f).read()):
            defined.add(({'string-array': 'array'}.get(t, t), n))
    else:
        defined.add((folder, name.split('.')[0]))
        if folder == 'layout':
            layout_ids |= set(re.findall(r'@\+id/(\w+)', open(f).read()))
out = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Written by tools/gen_public.py: the ids of R.java for the resources of src/main/res. -->',
       '<resources>']
out += ['    <item type="id" name="%s"/>' % n for n in sorted(layout_ids)]
for t, n in sorted(defined | {('id', i) for i in layout_ids}):
    key = (t, n.replace('.', '_'))
    if key not in ids:
        raise SystemExit('not in R.java: %s/%s' % (t, n))
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[key]))
open('src/main/res/values/public.xml', 'w').write('\n'.join(out + ['</resources>', '']))

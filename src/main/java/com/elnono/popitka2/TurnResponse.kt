package com.elnono.popitka2

// DTO для TURN ответа
data class TurnResponse(
    val iceServers: List<IceServerDto>
)

package ru.SybeNia.services;

/**
 * State of the mobile data connection as CallListService last saw it.
 */
enum ConnectionState { UNKNOWN, CONNECTED, DISCONNECTED }

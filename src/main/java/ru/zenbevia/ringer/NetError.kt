/*
 * An exception with a readable message, thrown by Net when a request fails.
 */
package ru.zenbevia.ringer

class NetError(msg: String) : Exception(msg)

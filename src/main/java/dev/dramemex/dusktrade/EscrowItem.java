package dev.dramemex.dusktrade;

/**
 * One escrowed item: the offer slot it sits in and the item as ItemCodec encoded it. Equality is
 * by payload identity, which ItemCodec's cache relies on.
 */
public record EscrowItem(int slot, byte[] payload) {}

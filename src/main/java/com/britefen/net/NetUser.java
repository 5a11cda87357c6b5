package com.britefen.net;

/**
 * The account of a cloud drive; its id names the local cloud directory of that account.
 */
public interface NetUser {
    String getUserUUID();
}

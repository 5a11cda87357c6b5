package com.obtenor.paint.gson;

/** Reply of the XService call that returns it; no field of it is read by the app. */
public class SignInfo {
}

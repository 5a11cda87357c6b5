package com.obtenor.paint.gson.user;

/**
 * Answer to a register request; only the code and message are read.
 */
public class RegisterResult extends BaseResult {
}

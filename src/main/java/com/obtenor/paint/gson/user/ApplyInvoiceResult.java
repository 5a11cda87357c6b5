package com.obtenor.paint.gson.user;

/**
 * Answer to an invoice application; only the code and message are read.
 */
public class ApplyInvoiceResult extends BaseResult {
}

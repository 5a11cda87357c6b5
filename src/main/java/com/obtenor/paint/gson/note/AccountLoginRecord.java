/*
 * List of per-account records, each holding an account string, a login count and the last login
 * time.
 */
package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

public class AccountLoginRecord {

    public static class Record {
        // 账号信息
        public String account = "";
        // 登录次数
        public int count = 0;
        // 最后登录时间
        public long lastTime = 0L;
    }

    public List<Record> records = new ArrayList<>();
}

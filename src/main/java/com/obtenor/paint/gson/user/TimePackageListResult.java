package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Answer to getPackageTimeList: the time packages on sale.
 */
public class TimePackageListResult extends BaseResult {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One time package.
     */
    public static class ResultBean {
        private int id;
        private String name = "";
        private String describe = "";
        private double price;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }
}

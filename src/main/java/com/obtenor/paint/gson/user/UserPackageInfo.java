package com.obtenor.paint.gson.user;

/**
 * Answer to getUserPackageInfo.
 */
public class UserPackageInfo extends BaseResult {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * A package: remaining minutes of the time package, end of the month package (ms, -1 = no end).
     */
    public static class ResultBean {
        private int remainTime;
        private long startTime;
        private long endTime;
        private boolean free;
        private int maximumMember;

        public int getRemainTime() {
            return remainTime;
        }

        public void setRemainTime(int remainTime) {
            this.remainTime = remainTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public boolean isFree() {
            return free;
        }

        public void setFree(boolean free) {
            this.free = free;
        }

        public int getMaximumMember() {
            return maximumMember;
        }

        public void setMaximumMember(int maximumMember) {
            this.maximumMember = maximumMember;
        }
    }
}

/*
 * Bean for a precreate response: an error number, a path, a request id, a return type, an upload
 * id and a list of block strings. Each has a plain getter and setter, with no validation.
 */
package com.obtenor.draw.net.gson;

import java.util.List;

/** 文件预上传 返回结果 */
public class BaiduPreCreate {

    /**
     * Null until set; getBlock_list returns this same List, not a copy.
     */
    private List<String> block_list;
    private int errno;
    private String path;
    /**
     * request_id is a long here, while BaiduUserInfo stores its request_id as a String.
     */
    private long request_id;
    private int return_type;
    private String uploadid;

    public List<String> getBlock_list() {
        return block_list;
    }

    public int getErrno() {
        return errno;
    }

    public String getPath() {
        return path;
    }

    public long getRequest_id() {
        return request_id;
    }

    public int getReturn_type() {
        return return_type;
    }

    public String getUploadid() {
        return uploadid;
    }

    public void setBlock_list(List<String> block_list) {
        this.block_list = block_list;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRequest_id(long request_id) {
        this.request_id = request_id;
    }

    public void setReturn_type(int return_type) {
        this.return_type = return_type;
    }

    public void setUploadid(String uploadid) {
        this.uploadid = uploadid;
    }
}

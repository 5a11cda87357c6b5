package com.example.wifi_dircct.model;

import java.io.File;
import java.io.Serializable;

/**
 * Asks the peer whether it has a file (path and length); without a path the answer is no.
 */
public class AckMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;
    private final Long length;

    public AckMessage(String path, Long length) {
        this.path = path;
        this.length = length;
    }

    public String path() {
        return path;
    }

    public String name() {
        return path == null ? null : new File(path).getName();
    }

    public Long length() {
        return length;
    }
}

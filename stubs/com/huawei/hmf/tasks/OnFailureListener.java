// Stand-in for HMS's com.huawei.hmf.tasks.OnFailureListener (Huawei HMS core, served by no registry).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

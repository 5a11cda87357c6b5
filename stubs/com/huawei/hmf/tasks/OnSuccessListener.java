// Stand-in for HMS's com.huawei.hmf.tasks.OnSuccessListener (Huawei HMS core, served by no registry).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

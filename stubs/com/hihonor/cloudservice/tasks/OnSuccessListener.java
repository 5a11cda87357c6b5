// Stand-in for Honor ID's com.hihonor.cloudservice.tasks.OnSuccessListener (served by no registry).
package com.hihonor.cloudservice.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

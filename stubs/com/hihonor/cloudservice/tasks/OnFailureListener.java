// Stand-in for Honor ID's com.hihonor.cloudservice.tasks.OnFailureListener (served by no registry).
package com.hihonor.cloudservice.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

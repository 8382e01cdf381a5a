// Stand-in for Huawei's task API (com.huawei.hmf:tasks): a task's failure callback.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

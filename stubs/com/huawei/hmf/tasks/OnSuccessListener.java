// Stand-in for Huawei's task API (com.huawei.hmf:tasks): a task's success callback.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

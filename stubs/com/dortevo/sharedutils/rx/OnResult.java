// Stand-in for the maker's sharedutils library: the result callback of RxHelper.execute.
package com.dortevo.sharedutils.rx;

public interface OnResult<T> {
    void onResult(T result);
}

/*
 * Receives a raw ResponseBody call's outcome: a parsed FxCommonResult, or the failure Throwable.
 */
package core.net;

import core.model.FxCommonResult;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface FxCallback<T> {

    void onResponse(Call<ResponseBody> call, FxCommonResult<T> response);

    void onFailure(Call<ResponseBody> call, Throwable t);
}

/*
 * Receives an asynchronous operation's outcome: a typed result or its failure exception.
 */
package mic.app.gastosdecompras.huawei;

public interface IapApiCallback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}

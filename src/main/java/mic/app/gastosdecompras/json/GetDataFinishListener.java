package mic.app.gastosdecompras.json;

/**
 * Wraps an OnFinished so its result is passed to GetData.onPreferencesSaved.
 */
public final class GetDataFinishListener implements Services.OnFinished {
    public final Services.OnFinished finished;

    public GetDataFinishListener(Services.OnFinished onFinished) {
        finished = onFinished;
    }

    @Override
    public final void onFinish(Boolean result) {
        GetData.onPreferencesSaved(finished, result);
    }
}

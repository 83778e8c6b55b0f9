/*
 * Forwards the result of a finished upload to FragmentProjects. onFinish passes the
 * UploadInformation given at construction and the Boolean result on to onProjectCategorySaved.
 */
package mic.app.gastosdecompras.fragments;

import mic.app.gastosdecompras.json.Services;
import mic.app.gastosdecompras.json.UploadInformation;

public final class FragmentProjectsFinishListener implements Services.OnFinished {
    public final FragmentProjects projects;
    public final UploadInformation information;

    public FragmentProjectsFinishListener(FragmentProjects projects, UploadInformation information) {
        this.projects = projects;
        this.information = information;
    }

    @Override
    public final void onFinish(Boolean result) {
        // The result is a boxed Boolean and is passed through unchanged, so a null result reaches
        // onProjectCategorySaved as null.
        projects.onProjectCategorySaved(information, result);
    }
}

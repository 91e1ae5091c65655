/*
 * Runs server calls off the main thread as queued JobIntentService work. Callers enqueue an intent
 * with one of three actions and its extra under JOB_ID. onHandleWork passes the intent to
 * dispatchIntent, which reads the extra and starts the matching API call, either UpdateTaskAPI,
 * RegisterGcmAPI or RegisterAPI. The service registers itself as each call's listener, but its
 * callbacks are empty, so results and errors are not acted on here.
 */
package mellevel.alpha.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.android.volley.VolleyError;

import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.RegisterAPI;
import mellevel.alpha.api.RegisterGcmAPI;
import mellevel.alpha.api.UpdateTaskAPI;
import mellevel.alpha.data.model.Task;

public class APIService extends JobIntentService
        implements BaseAPI.ApiListener {

    /**
     * Each field holds the most recent call of its kind; a later intent of the same action
     * replaces it.
     */
    UpdateTaskAPI updateTaskApi;
    RegisterGcmAPI registerGcmApi;
    RegisterAPI registerApi;
    // Actions
    public static final String ACTION_UPDATE_TASK = "mellevel.alpha.service.action.updatetask";

    // Parameters
    public static final String EXTRA_TASK = "mellevel.alpha.service.extra.task";

    public static final String ACTION_REGISTER_GCM_TOKEN = "mellevel.alpha.service.action.registergcm";
    public static final String EXTRA_TOKEN = "mellevel.alpha.service.extra.token";

    public static final String ACTION_REGISTER = "mellevel.alpha.service.action.register";
    public static final String EXTRA_VERIFICATION_CODE = "mellevel.alpha.service.extra.verificationcode";

    /**
     * Every enqueueWork call for this service must pass this same job id.
     */
    public static final int JOB_ID = 1000;

    public APIService() {
    }


    /**
     * Handle action updateTask in the provided background thread with the provided
     * parameters.
     */
    private void handleActionUpdateTask(Task task) {
        // UpdateTaskAPI gets the service as context together with the task taken from the intent.
        updateTaskApi = new UpdateTaskAPI(this, task);
        updateTaskApi.setApiListener(this);
        updateTaskApi.call();
    }

    private void handleActionRegisterGcmToken(String token) {
        registerGcmApi = new RegisterGcmAPI(token);
        registerGcmApi.setApiListener(this);
        registerGcmApi.call();
    }

    private void handleActionRegister(String verificationCode) {
        registerApi = new RegisterAPI(this, verificationCode);
        registerApi.setApiListener(this);
        registerApi.call();
    }

    @Override
    public void onSuccessful() {

    }

    @Override
    public void onParsedData(Object parsedData) {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onVolleyError(VolleyError error) {

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        dispatchIntent(intent);
    }

    /**
     * Null intents and unknown actions are ignored, and an action with a missing extra passes null
     * to its handler.
     */
    protected void dispatchIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_TASK.equals(action)) {
                // The task arrives as a Serializable extra and is cast back; enqueuing a value of
                // another type under EXTRA_TASK would throw ClassCastException here.
                final Task task = (Task) intent.getSerializableExtra(EXTRA_TASK);
                handleActionUpdateTask(task);
            } else if (ACTION_REGISTER_GCM_TOKEN.equals(action)) {
                final String token = intent.getStringExtra(EXTRA_TOKEN);
                handleActionRegisterGcmToken(token);
            } else if (ACTION_REGISTER.equals(action)) {
                final String verificationCode = intent.getStringExtra(EXTRA_VERIFICATION_CODE);
                handleActionRegister(verificationCode);
            }
        }
    }
}

/*
 * Base for submit tasks that pass their form value to SubmitTask and also keep the form action the
 * value belongs to.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.values.SFormValue;

/**
 * Tasks that submit form values for a form action.
 */
public abstract class FormSubmitTask extends SubmitTask {

    private FormAction formAction;

    public FormSubmitTask(FormAction formAction, SFormValue formValue) {
        super(formValue);
        this.formAction = formAction;
    }

    /**
     * Returns the action given at construction; this class never reassigns it.
     */
    public FormAction getAction() {
        return formAction;
    }
}

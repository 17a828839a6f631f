/*
 * Tracks cancellation: once cancel is called, the tool neither draws nor asks to be saved in
 * history, and nothing in this class clears the flag.
 */
package com.solrafen.norranex.draw.tools;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;

public abstract class BaseTool implements DrawTool {
    private boolean canceled = false;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean shouldDraw() {
        return !isCanceled();
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean saveInHistory() {
        return !isCanceled();
    }
}

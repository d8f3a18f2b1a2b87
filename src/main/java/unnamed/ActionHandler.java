/*
 * Callback that receives an action id, an accept flag and a form.
 */
package unnamed;

public interface ActionHandler {
    void onAction(int actionId, boolean accepted, AlertForm form);
}

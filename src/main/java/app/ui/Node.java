/*
 * A node in the controller's graph that takes commands, activates and may refuse commands.
 */
package app.ui;

public interface Node {
    public void attachCommand(Command2 cmd);

    public void activate();

    public boolean accepts(final Command2 cmd);
}

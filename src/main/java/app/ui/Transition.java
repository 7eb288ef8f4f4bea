/*
 * Immutable directed edge from one node to another, triggered by a command; equality compares the
 * command by id but both nodes by reference.
 */
package app.ui;

public final class Transition {
    public final Command2 command;
    public final Node fromNode;
    public final Node toNode;

    public Transition(final Command2 commandArg, final Node fromNodeArg, final Node toNodeArg) {
        this.command = commandArg;
        this.fromNode = fromNodeArg;
        this.toNode = toNodeArg;
    }

    public boolean equals(final Object obj) {
        if (!(obj instanceof Transition)) return false;
        final Transition tr = (Transition) obj;
        return command.equals(tr.command) && fromNode == tr.fromNode && toNode == tr.toNode;
    }

    /**
     * Hashing only the command stays consistent with equals, since equal transitions always have
     * equal commands.
     */
    public int hashCode() {
        return command.hashCode();
    }
}

/*
 * Drives a node graph in which defineNodes, supplied by a subclass, fills the transition list,
 * rebuild hands each transition's command to its source node, and execution moves the current node
 * along the first matching transition. Commands are also kept in a table keyed by id, so callers
 * can execute them by number. A start node must be set and entered through restart before commands
 * run, because both execution paths dereference the current node. Any lookup failure falls back to
 * restart.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class UiController {
    protected final Vector ribs;
    protected final Hashtable commands = new Hashtable();
    protected Node startNode;
    private Node currentNode;

    public UiController() {
        ribs = new Vector();
    }

    /**
     * Clearing both collections first lets rebuild run repeatedly without duplicating transitions,
     * and commands are attached only after defineNodes has added every transition.
     */
    public void rebuild() {
        ribs.removeAllElements();
        commands.clear();
        defineNodes();
        attachCommands();
    }

    public abstract void defineNodes();

    public final Command2 findCommand(final int cmdId) {
        Command2 cmd = (Command2) commands.get(new Integer(cmdId));
        if (cmd == null) {
            System.out.println("Can't find command with id " + cmdId);
        }
        return cmd;
    }

    /**
     * indexOf uses Transition.equals, so a second edge with the same command id and the same two
     * node objects is reported and dropped.
     */
    protected final void addRib(final Node fromNode, final Command2 cmd, final Node toNode) {
        final Transition rib = new Transition(cmd, fromNode, toNode);
        if (ribs.indexOf(rib) != -1) {
            System.out.println("UiController::addRib - duplicate rib!");
            return;
        }
        ribs.addElement(rib);
    }

    protected void attachCommands() {
        for (Enumeration children = ribs.elements(); children.hasMoreElements(); ) {
            final Transition tr = (Transition) children.nextElement();
            tr.fromNode.attachCommand(tr.command);
        }
    }

    protected final void addCommand(final Command2 command) {
        commands.put(new Integer(command.getId()), command);
    }

    protected final void enterNode(final Node node) {
        currentNode = node;
        node.activate();
    }

    public synchronized void restart() {
        enterNode(startNode);
    }

    /**
     * Returns the target of the first transition, in insertion order, whose source is this exact
     * node and whose command id matches, or null when none does.
     */
    private Node findTarget(final Command2 cmd, final Node fromNode) {
        for (int i = 0; i < ribs.size(); i++) {
            final Transition tr = (Transition) ribs.elementAt(i);
            if (tr.fromNode == fromNode) {
                if (tr.command.getId() == cmd.getId())
                    return tr.toNode;
            }
        }
        return null;
    }

    public final void executeCommandId(final int cmd) {
        executeCommand(findCommand(cmd));
    }

    public final void executeCommand(final Command2 cmd) {
        if (cmd == null) {
            System.out.println("UiController::executeCommand - null cmd passed!");
            restart();
            return;
        }
        // A refusal by the current node drops the command without moving or restarting.
        if (!currentNode.accepts(cmd)) {
            return;
        }
        final Node nextNode = findTarget(cmd, currentNode);
        if (nextNode == null) {
            System.out.println("UiController::executeCommand - can't find rib for such node and command!");
            restart();
            return;
        }
        enterNode(nextNode);
    }

    /**
     * Unlike executeCommand, the move happens without asking the current node first; accepts is
     * called on the previous node only after the new node has been entered, and its result is
     * ignored.
     */
    public final void forceCommand(final Command2 cmd) {
        if (cmd == null) {
            System.out.println("UiController::executeCommand - null cmd passed!");
            restart();
            return;
        }
        final Node ownerNode = currentNode;
        final Node nextNode = findTarget(cmd, currentNode);
        if (nextNode == null) {
            System.out.println("UiController::executeCommand - can't find rib for such node and command!");
            restart();
            return;
        }
        enterNode(nextNode);
        ownerNode.accepts(cmd);
    }

    public final synchronized void setStartNode(final Node inStartNode) {
        startNode = inStartNode;
    }
}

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

    public void rebuild() {
        ribs.removeAllElements();
        commands.clear();
        defineNodes();
        fireRibs();
    }

    public abstract void defineNodes();

    public final Command2 findCommand(final int cmdId) {
        Command2 cmd;
        if ((cmd = (Command2) commands.get(new Integer(cmdId))) != null) {
        } else {
            System.out.println("Can't find command with id " + cmdId);
        }
        return cmd;
    }

    protected final void addRib(final Node startNode, final Command2 cmd, final Node endNode) {
        final Transition rib;
        if (-1 != ribs.indexOf(rib = new Transition(cmd, startNode, endNode))) {
            System.out.println("UiController::addRib - duplicate rib!");
            return;
        }
        ribs.addElement(rib);
    }

    protected void fireRibs() {
        final Enumeration children;
        for (children = ribs.elements(); children.hasMoreElements(); ) {
            final Transition tr;
            tr = (Transition) children.nextElement();
            tr.fromNode.execute(tr.command);
        }
    }

    protected final void addCommand(final Command2 arg) {
        commands.put(new Integer(arg.getId()), arg);
    }

    protected final void enterNode(final Node node) {
        currentNode = node;
        node.activate();
    }

    public synchronized void restart() {
        enterNode(startNode);
    }

    private Node findRib(final Command2 cmd, final Node startNode) {
        for (int i = 0; i < ribs.size(); i++) {
            final Transition tr;
            if ((tr = (Transition) ribs.elementAt(i)).fromNode == startNode) {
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
        if (!currentNode.accepts(cmd)) {
            return;
        }
        final Node nextNode;
        if ((nextNode = findRib(cmd, currentNode)) == null) {
            System.out.println("UiController::executeCommand - can't find rib for such node and command!");
            restart();
            return;
        }
        enterNode(nextNode);
    }

    public final void forceCommand(final Command2 cmd) {
        if (cmd == null) {
            System.out.println("UiController::executeCommand - null cmd passed!");
            restart();
            return;
        }
        final Node ownerNode;
        final Node nextNode;
        ownerNode = currentNode;
        if ((nextNode = findRib(cmd, currentNode)) == null) {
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

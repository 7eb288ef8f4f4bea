/*
 * Identifies a command solely by its integer id, so two instances of the exact same class with the
 * same id are equal and hash alike.
 */
package app.ui;

public class Command2 {
    private final int id;

    public Command2(final int inId) {
        id = inId;
    }

    public final int getId() {
        return id;
    }

    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;

        final Command2 cmd = (Command2) obj;
        return id == cmd.id;
    }

    public int hashCode() {
        return id;
    }
}

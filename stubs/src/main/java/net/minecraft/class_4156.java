// Stand-in for Minecraft 1.21.1 world/poi/PointOfInterest (intermediary class_4156): only the members the mod uses.
package net.minecraft;

/** A point of interest: a position, its kind and how many claims it has room for. */
public class class_4156 {
    private final class_2338 pos;
    private final class_6880<class_4158> type;
    private int freeTickets = 1;

    public class_4156(class_2338 pos, class_6880<class_4158> type) {
        this.pos = pos;
        this.type = type;
    }

    /** getPos */
    public class_2338 method_19141() { return pos; }

    /** getType */
    public class_6880<class_4158> method_19142() { return type; }

    /** hasSpace */
    public boolean method_19144() { return freeTickets > 0; }

    /** isOccupied */
    public boolean method_19143() { return freeTickets < 1; }

    /** reserveTicket */
    public boolean method_19137() {
        if (freeTickets <= 0) return false;
        freeTickets--;
        return true;
    }

    /** releaseTicket */
    public boolean method_19138() {
        if (freeTickets >= 1) return false;
        freeTickets++;
        return true;
    }
}

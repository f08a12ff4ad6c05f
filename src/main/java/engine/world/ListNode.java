package engine.world;

/** A node of the world's circular object list: the last node's next is the head again. */
public final class ListNode {
    public WorldObject value;
    ListNode nextNode;

    public ListNode(WorldObject value) {
        this.value = value;
        // A lone node is a one-element ring, so following next never meets null.
        this.nextNode = this;
    }

    public ListNode next() {
        return nextNode;
    }
}

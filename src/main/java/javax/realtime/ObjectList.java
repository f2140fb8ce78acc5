package javax.realtime;

// Simple linked list node
class ObjectList{
	/**
	 * Holds the payload of this node.
	 */
	Object element;
	/**
	 * Typed as Object, so the next node is cast by the caller.
	 */
	Object next;
}

/*
 * First-in first-out queue of objects, kept as a singly linked chain from head to tail.
 */
package quickgame.client.util;

/**
 * tail is only set once a second item arrives; dequeue returns null when empty, the same as a
 * stored null value.
 */
public final class Queue {		public Queue() {			head = null;			tail = null;			size = 0;		}				public final boolean isEmpty() {			if (size == 0) {				return true;			}			return false;		}			 	public final void enqueue(Object value) {			Node node = new Node();			node.value = value;			node.next = null;			if (size == 0) {				head = node;			}			else if (size == 1) {				tail = node;				head.next = tail;			}			else {				tail.next = node;				tail = node;			}			size++;		}						public final Object dequeue() {			if (size == 0) {				return null;			}			Object value = head.value;			head = head.next;			size--;			return value;		}				Node head;		Node tail;		int size;			private static final class Node {			Object value; 		 		Node next;	}	 }

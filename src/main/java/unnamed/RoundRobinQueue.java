package unnamed;

import java.util.Vector;

/**
 * <p>
 * A synchronized queue whose <code>next()</code> returns its elements in
 * round-robin order, waiting while the queue is empty.
 * </p>
 * <p>
 * Elements are compared with <code>equals()</code> when added or removed.
 * </p>
 */
public final class RoundRobinQueue {
  private final Vector items    = new Vector();
  private final Object lock     = new Object();
  /**
   * Index of the element last returned; next() increments it before reading.
   */
  private int queueIndexCounter = 0;

  /**
   * Returns the next Object from the queue. After the last element the first
   * element is returned again.
   * 
   * @return Object
   * @throws InterruptedException When thread is interrupted while waiting for 
   *                               next element.
   */
  public Object next() throws InterruptedException {
    synchronized (lock) {
      while (items.size() == 0) {
        // wait for notification in case of empty queue
        lock.wait();
      }
      // Example: with 3 items and the counter at 2, the increment gives 3, which wraps to 0.
      queueIndexCounter++;
      if (queueIndexCounter >= items.size()) {
        // wrap around
        queueIndexCounter = 0;
      }
      return items.elementAt(queueIndexCounter);
    }
  }

  /**
   * Appends the specified element to the end of the queue, but only if it
   * is not yet contained in it.
   *
   * @param   obj   element to be appended.
   */
  public void add(final Object obj) {
    if (obj == null) {
      throw new NullPointerException("Parameter cannot be null");
    }
    
    synchronized (lock) {
      if (items.contains(obj)) return;
      
      items.addElement(obj);
      // With size - 2, the increment in next() lands on the new last element; for the first
      // element this is -1, which gives index 0.
      queueIndexCounter = items.size() - 2; // next() returns the new entry
      lock.notify();
    }
  }

  /**
   * Removes the first occurrence of the argument from the queue.
   *
   * @param   obj   The Object to be removed, if present.
   * @return  true if removal was successful, false if it was not.
   */
  public boolean remove(final Object obj) {
    if (obj == null) {
      throw new NullPointerException("Parameter cannot be null");
    }
    
    synchronized (lock) {
      // After a reset next() returns index 1, or index 0 when one element remains.
      queueIndexCounter = 0; // reset
      return items.removeElement(obj);
    }
  }

  /**
   * Removes all elements from the queue.
   */
  public void clear() {
    synchronized (lock) {
      queueIndexCounter = 0; // reset
      items.removeAllElements();
    }
  }
  
  public void removeReferencesTo(final Widget parent) {
    synchronized(lock) {
      
      queueIndexCounter = 0; // reset
      
      // Walking backwards keeps removeElementAt from shifting indices not yet visited.
      for (int i = items.size() - 1; i >= 0; i--) {
        Object obj = items.elementAt(i);
        
        if (obj instanceof Widget) {
          // The search starts at the widget's parent, so a widget equal to parent itself is kept.
          Widget widget = ((Widget) obj).getParent();
          while (widget != null) {
            if (widget == parent) {
              // remove widgets that have the given parent among their ancestors
              items.removeElementAt(i);
              break;
            }
            widget = widget.getParent();
          }
        }
      }
    }
  }
}

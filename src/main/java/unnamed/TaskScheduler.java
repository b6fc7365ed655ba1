/*
 * Keeps a list of ScheduledTask objects on one java.util.Timer and arms them according to a small
 * lifecycle state. Tasks scheduled before start wait until stateControlStart arms them all; stop
 * only changes the state; destroy cancels every task and the timer. A call made in a state it does
 * not handle changes nothing.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

public final class TaskScheduler implements Destroyable {
   // 1 = created, 2 = running, 3 = stopped, 4 = destroyed
   private int state = 0;
   private Timer timer;
   private Vector tasks = new Vector();

   public TaskScheduler(AppHost app) {
      this.timer = new Timer();
      this.state = 1;
   }

   /**
    * delay and period are passed to Timer.schedule as milliseconds. The task is always listed, but
    * armed only when running or stopped.
    */
   public final ScheduledTask schedule(Tickable tickable, int delay, int period) {
      ScheduledTask task = new ScheduledTask(tickable, delay, period);
      this.tasks.addElement(task);
      // A stopped scheduler keeps its armed tasks running, so a task scheduled then is armed too.
      if(this.state == 2 || this.state == 3) {
         this.arm(task);
      }

      return task;
   }

   private void arm(ScheduledTask task) {
      // A TimerTask can be scheduled only once, and Timer.schedule throws for a task already
      // scheduled or cancelled, or once the timer is cancelled.
      this.timer.schedule(task, task.delay, task.period);
   }

   public final void unschedule(ScheduledTask task) {
      task.cancel();
      this.tasks.removeElement(task);
   }

   public final void stateControlStart() {
      switch(this.state) {
      // Falls through to case 3 so both paths end in state 2; restarting from stopped arms
      // nothing, since its tasks were never cancelled.
      case 1:
         for(int i = 0; i < this.tasks.size(); ++i) {
            this.arm((ScheduledTask)this.tasks.elementAt(i));
         }
      case 3:
         this.state = 2;
         break;
      default:
      	new StringBuffer().append(this).append(".stateControlStart: incorrect state").toString();
      }

   }

   public final void stateControlStop() {
      switch(this.state) {
      case 2:
         this.state = 3;
         return;
      default:
      	new StringBuffer().append(this).append(".stateControlStop: incorrect state").toString();
      }
   }

   public final void stateControlDestroy() {
      switch(this.state) {
      case 1:
      case 2:
      case 3:
         // Backwards, since unschedule removes each task from the list.
         for(int i = this.tasks.size() - 1; i >= 0; --i) {
            this.unschedule((ScheduledTask)this.tasks.elementAt(i));
         }

         this.tasks.removeAllElements();
         this.timer.cancel();
         this.state = 4;
         break;
      default:
      	new StringBuffer().append(this).append(".stateControlDestroy: incorrect state").toString();
      }

   }
}

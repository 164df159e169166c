/*
 * Keeps actors in a draw order sorted by posY and then by posX, so painting runs row by row from
 * the top. Each row is a Node taken from a static pool of 200 that every Renderer instance shares.
 * A node's index holds the row's posY, and its animation field starts a chain of actors linked
 * through nextActor in ascending posX. To move an actor, use place, because remove finds the
 * actor's row by its current posY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
   private Node head = null;
   // A pool node whose index is -1000 is free.
   private static Node[] pool = new Node[200];

   static {
      // Every pool node starts free.
      for(int i = 0; i < 200; ++i) {
         pool[i] = new Node();
         pool[i].index = -1000;
      }

   }

   /**
    * Frees every node, including nodes still linked from some renderer's head. A list left in
    * place would then point at nodes that can be handed out again.
    */
   public static void resetPool() {
      for(int i = 0; i < 200; ++i) {
         pool[i].index = -1000;
         pool[i].animation = null;
         pool[i].next = null;
      }

   }

   /**
    * A linear search returns the first free node, marking it taken with index 0 before the caller
    * sets the row. It returns null once all 200 nodes are in use.
    */
   private static Node allocNode() {
      for(int i = 0; i < 200; ++i) {
         if (pool[i].index == -1000) {
            pool[i].index = 0;
            return pool[i];
         }
      }

      return null;
   }

   private static void freeNode(Node node) {
      node.index = -1000;
      node.animation = null;
      node.next = null;
   }

   /**
    * Only the head is dropped. The nodes stay marked as used until they are freed or resetPool
    * runs.
    */
   public final void clear() {
      this.head = null;
   }

   public final void paintAll(Graphics g, int globalX, int globalY) {
      for(Node node = this.head; node != null; node = node.next) {
         for(Actor current = node.animation; current != null; current = current.nextActor) {
            current.draw(g, globalX, globalY);
         }
      }

   }

   public final void updateAll() {
      for(Node node = this.head; node != null; node = node.next) {
         for(Actor current = node.animation; current != null; current = current.nextActor) {
            current.updateArrow();
         }
      }

   }

   public final void remove(Actor item) {
      if (item == null) {
         return;
      }

      if (this.head == null) {
         return;
      }

      // Rows are in ascending posY, so a first row already past item.posY means no row can hold
      // the item.
      if (this.head.index > item.posY) {
         return;
      }

      Node prev = head;
      Node current = head;

      while(current != null) {
         if (current.index > item.posY) {
            return;
         }

         if (current.index < item.posY) {
            prev = current;
            current = current.next;
            continue;
         }

         if (current.index > item.posY) {
            return;
         }

         Actor first = current.animation;
         // When the item starts its row, its successor becomes the row's first actor. If the row
         // is left empty, the node is unlinked from the list and marked free.
         if (first == item) {
            current.animation = first.nextActor;
            if (current.animation == null) {
               if (current == head) {
                  head = current.next;
               } else {
                  prev.next = current.next;
               }

               current.index = -1000;
               current.animation = null;
               current.next = null;
            }

            item.nextActor = null;
            return;
         }

         Actor previous = first;
         // previous trails first, so a match can be unlinked by linking around it.
         for(; first != null; first = first.nextActor) {
            if (first == item) {
               previous.nextActor = first.nextActor;
               item.nextActor = null;
               return;
            }

            previous = first;
         }
         // The matching row does not contain the item, so the search stops.
         break;
      }

   }

   public final void add(Actor item) {
      if (item == null) {
         return;
      }

      if (this.head == null) {
         head = allocNode();
         head.animation = item;
         head.index = item.posY;
      } else {
         // An item above every existing row gets a new head row.
         if (this.head.index > item.posY) {
            Node n = allocNode();
            n.index = item.posY;
            n.animation = item;
            n.next = head;
            head = n;
            return;
         }

         Node prev = head;
         Node current = head;

         while(true) {
            while(current != null) {
               // The search has passed the item's posY, so a new row is linked between prev and
               // current.
               if (current.index > item.posY) {
                  Node n = allocNode();
                  n.index = item.posY;
                  n.animation = item;
                  n.next = current;
                  prev.next = n;
                  return;
               }

               if (current.index < item.posY) {
                  prev = current;
                  current = current.next;
               } else {
                  Actor first;
                  // The comparison is strict, so an actor with the same posX goes after the actors
                  // already there. For example, adding posX 9 to a row holding 5 and 9 gives 5, 9,
                  // new.
                  if ((first = current.animation).posX > item.posX) {
                     current.animation = item;
                     item.nextActor = first;
                     return;
                  }

                  Actor previous = first;

                  while(first != null) {
                     if (first.posX > item.posX) {
                        previous.nextActor = item;
                        item.nextActor = first;
                        return;
                     }

                     // An actor already in the row is not added twice.
                     if (first == item) {
                        return;
                     }

                     previous = first;
                     first = first.nextActor;
                  }

                  if (first == null) {
                     previous.nextActor = item;
                     return;
                  }
               }
            }

            // The item's posY is below every row, so a new last row is appended.
            Node n = allocNode();
            n.index = item.posY;
            n.animation = item;
            prev.next = n;
            return;
         }
      }
   }

   public final void place(Actor item, int newX, int newY) {
      // The item must be removed before its coordinates change, because remove locates its row by
      // the old posY.
      this.remove(item);
      item.posX = newX;
      item.posY = newY;
      this.add(item);
   }

   public final void shutdownAll() {
      Node node = this.head;
      Engine.getInstance();

      for(; node != null; node = node.next) {
         Actor current = node.animation;

         while(current != null) {
            // GameData.player is skipped and never despawned.
            if (current == GameData.player) {
               current = current.nextActor;
               continue;
            }

            current.despawn();
            current = current.nextActor;
         }
      }

   }
}

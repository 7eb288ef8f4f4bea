package app.widget;

   /**
    * Класс для хранения состояния текущего выбора
    */
   final class Selection {
   public int index;
   public ListItem item;
   public boolean active;

   Selection() {
   this.index = -1; // По умолчанию ничего не выбрано
   }
}

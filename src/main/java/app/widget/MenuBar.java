package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MenuBar extends Widget {
   private int slotCount;
   private int barHeight;
   private int backgroundColor;
   private int borderColor;
   private int slotGap;
   private int paddingX;
   private int paddingY;
   private int itemBackground;
   private int itemBorder;
   private int selectedBackground;
   private int selectedBorder;
   private int itemText;
   private int selectedText;
   private final Selection selection;
   private int menuMarginY;
   private int menuMarginX;
   private int labelOffsetY;
   private int labelOffsetX;
   private int itemSpacing;
   private int menuBackground;
   private int menuBorder;
   private int menuText;
   private int selectedMenuText;
   private int selectedMenuBackground;
   private int selectedMenuBorder;
   private int itemInsetX;
   private int itemInsetY;
   private int[] slotHeights;
   private int[] slotWidths;
   private int[] slotTypes;
   private boolean showIndex;
   private int indexOffset;
   private int cornerRadius;
   private int borderRadius;
   private int selectedRadius;
   private boolean autoHeight;
   private double heightFactor;
   private Font valueFont;
   private Font labelFont;
   private ItemListener listener;
   private ListItem[] items;
   private Vector[] itemLists;
   private final Bounds bounds;

   /**
    Установка элемента меню для указанного слота.<br>
    Тип элемента определяет, где будет отображаться его подменю.<br>
    Параметры:<br>
    index - индекс слота меню<br>
    newItem - новый элемент меню для установки в указанный слот
    */
   public final synchronized void setItem(int index, ListItem newItem) {
   if (index >= this.slotCount) {
   // Если индекс превышает количество слотов, ничего не делаем
   } else {
   this.items[index] = newItem;
   if (newItem == null) {
   this.itemLists[index] = null;
   // устанавливаем список подменю в null
   if (this.selection.index == index) {
   this.layout(); // закрываем подменю убранного слота
   }
   } else {
   // Определение типа элемента
   int itemType = newItem.type;

   // Установка типа в зависимости от типа элемента
   this.slotTypes[index] = itemType == SoftKeys.LEFT ? 4097 : (itemType == SoftKeys.RIGHT ? 257 : 4353);
   this.measureValue(newItem);
   }
   }
}

   /**
    * Установка размеров метки для элемента.
    * @param item элемент, размер которого нужно установить
    */
   private void measureLabel(ListItem item) {
   item.labelWidth = this.labelFont.stringWidth(item.text);
   item.labelHeight = this.labelFont.getHeight();
}

   /**
    * Установка размеров значения для элемента.
    * @param item элемент, размер которого нужно установить
    */
   private void measureValue(ListItem item) {
   item.valueWidth = this.valueFont.stringWidth(item.text);
   item.valueHeight = this.valueFont.getHeight();
}

   /**
    * Пересчет размеров слотов меню.
    */ 
   private void recalculateSlots() {
   // Расчет отступа для меток
   int labelPadding = 2 * this.labelOffsetX;
   if (this.showIndex) {
   labelPadding += this.indexOffset; // Дополнительное смещение, если отображается индекс
   }

   // Пересчет размеров каждого слота
   for (int i = 0; i < this.slotCount; ++i) {
   if (this.items[i] != null && this.itemLists[i] != null) {
   // Сброс ширины и высоты перед пересчетом
   this.slotWidths[i] = 0;
   this.slotHeights[i] = 2 * this.labelOffsetY; // Устанавливаем минимальную высоту

   // Пересчет высоты слота на основе подменю
   for (int j = 0; j < this.itemLists[i].size(); ++j) {
   ListItem item = (ListItem) this.itemLists[i].elementAt(j);
   this.slotHeights[i] += item.labelHeight;
   if (j < this.itemLists[i].size() - 1) {
   this.slotHeights[i] += this.itemSpacing; // Добавляем пространство между элементами
   }

   // Обновляем ширину слота, если она меньше ширины элемента
   int totalWidth = item.labelWidth + labelPadding;
   if (this.slotWidths[i] < totalWidth) {
   this.slotWidths[i] = totalWidth;
   }
   }
   }
   }
}

   /**
    * Добавление элемента в подменю указанного слота.
    * Параметры:
    * index - индекс слота, в который добавляется элемент
    * newItem - новый элемент подменю, добавляемый в слот
    */
   public final synchronized void addItem(int index, ListItem newItem) {
   if (index >= this.slotCount) {
   // Если индекс выходит за пределы допустимого диапазона, ничего не делаем
   } else if (this.items[index] == null) {
   // Если слот пустой, ничего не добавляем
   } else if (newItem == null) {
   // Если новый элемент равен null, ничего не делаем
   } else {
   // Инициализация списка подменю, если он еще не создан
   if (this.itemLists[index] == null) {
   this.itemLists[index] = new Vector(4, 4);
   }

   // Определяем позицию вставки нового элемента на основе приоритета
   int insertIndex = 0;

   // Проходим по существующим элементам для нахождения правильной позиции
   for (int i = 0; i < this.itemLists[index].size(); ++i) {
   ListItem existingItem = (ListItem) this.itemLists[index].elementAt(i);
   if (existingItem.priority <= newItem.priority) {
   // Если существующий элемент имеет младший или равный приоритет, продолжаем поиск
   insertIndex = i + 1;
   } else {
   break;
   }
   }

   // Вставляем новый элемент на найденную позицию
   this.itemLists[index].insertElementAt(newItem, insertIndex);

   // Установка размера метки для нового элемента
   this.measureLabel(newItem);

   // Пересчитываем все слоты после добавления нового элемента
   this.recalculateSlots();
   }
}

   /**
    Удаление указанного элемента из подменю определенного слота.<br>
    Параметры:<br>
    slotIndex - индекс слота, из которого удаляется элемент<br>
    itemToRemove - элемент, который нужно удалить из подменю
    */
   public final synchronized void removeItem(int slotIndex, ListItem itemToRemove) {
   // Проверка на допустимость индекса слота и наличие подменю
   if (slotIndex < this.slotCount && this.items[slotIndex] != null && this.itemLists[slotIndex] != null) {
   // Сброс выделения, если удаляемый элемент был выбран
   if (this.selection.index == slotIndex && itemToRemove == this.selection.item) {
   this.selection.index = -1;
   this.selection.item = null;
   }

   // Удаление элемента из подменю
   this.itemLists[slotIndex].removeElement(itemToRemove);

   // Если подменю пустое, устанавливаем его в null
   if (this.itemLists[slotIndex].size() == 0) {
   this.itemLists[slotIndex] = null;
   }

   // Пересчитываем размер метки удаляемого элемента
   this.measureLabel(itemToRemove);

   // Пересчет всех слотов
   this.recalculateSlots();
   }
}

   public MenuBar(Surface parent, int scale) {
   super(parent);
   this.slotCount = 2;
   this.barHeight = 0;
   this.backgroundColor = 0xBEFFBE;
   this.borderColor = 0;
   this.slotGap = 4;
   this.paddingX = 4;
   this.paddingY = 4;
   this.itemBackground = 0xBEBEBE;
   this.itemBorder = 0;
   this.selectedBackground = 0xFFFFFF;
   this.selectedBorder = 0;
   this.itemText = 0;
   this.selectedText = 0xFF;
   this.selection = new Selection();
   this.menuMarginY = 4;
   this.menuMarginX = 4;
   this.labelOffsetY = 4;
   this.labelOffsetX = 4;
   this.itemSpacing = 2;
   this.menuBackground = 0xBEFFBE;
   this.menuBorder = 0;
   this.menuText = 0;
   this.selectedMenuText = 0xFFFFFF;
   this.selectedMenuBackground = 0xFF;
   this.selectedMenuBorder = 0;
   this.itemInsetX = 2;
   this.itemInsetY = 2;
   this.slotHeights = new int[this.slotCount];
   this.slotWidths = new int[this.slotCount];
   this.slotTypes = new int[this.slotCount];
   this.showIndex = false;
   this.indexOffset = 18;
   this.cornerRadius = 0;
   this.borderRadius = 0;
   this.selectedRadius = 0;
   this.autoHeight = false;
   this.heightFactor = 1.2D;
   this.items = new ListItem[this.slotCount];
   this.itemLists = new Vector[this.slotCount];
   this.bounds = new Bounds(0, 0, 0, 0);
   this.labelFont = this.graphics.defaultFont();
   this.valueFont = this.graphics.defaultFont();
   if (!this.autoHeight) {
   this.barHeight = 36;
   } else {
   this.barHeight = (int)(this.valueFont.getHeight() * this.heightFactor);
   }
}

   public final synchronized boolean paint() {
   this.bounds.set(0, this.height - this.barHeight, this.width, this.height);
   if (this.selection.item == null && !this.clip.intersects(this.bounds)) {
   return false;
   } else {
   this.graphics.setColor(this.backgroundColor);
   this.graphics.fillRect(0, this.height - this.barHeight, this.width, this.barHeight);
   this.graphics.setColor(this.borderColor);
   this.graphics.drawRect(0, this.height - this.barHeight, this.width - 1, this.barHeight - 1);
   int slotW = (this.width - 2 * this.paddingX - this.slotGap * (this.slotCount - 1)) / this.slotCount;
   int slotH = this.barHeight - 2 * this.paddingY;
   int slotX = this.paddingX;
   int slotY = this.height - this.barHeight + this.paddingY;
   this.graphics.setFont(this.valueFont);

   int item;
   int labelY;
   for(item = 0; item < this.slotCount; ++item) {
   if (this.items[item] != null) {
   this.items[item].x = slotX;
   this.items[item].y = slotY;
   this.items[item].width = slotW;
   this.items[item].height = slotH;
   if (this.selection.index == item) {
   this.graphics.setColor(this.selectedBackground);
   this.graphics.fillRoundRect(slotX, slotY, slotW, slotH, this.cornerRadius, this.cornerRadius);
   this.graphics.setColor(this.selectedBorder);
   this.graphics.drawRoundRect(slotX, slotY, slotW - 1, slotH - 1, this.cornerRadius, this.cornerRadius);
   this.graphics.setColor(this.selectedText);
   this.graphics.drawString(this.items[item].text, slotX + (slotW - this.items[item].valueWidth) / 2, slotY + (slotH - this.items[item].valueHeight) / 2);
   } else {
   this.graphics.setColor(this.itemBackground);
   this.graphics.fillRoundRect(slotX, slotY, slotW, slotH, this.cornerRadius, this.cornerRadius);
   this.graphics.setColor(this.itemBorder);
   this.graphics.drawRoundRect(slotX, slotY, slotW - 1, slotH - 1, this.cornerRadius, this.cornerRadius);
   this.graphics.setColor(this.itemText);
   this.graphics.drawString(this.items[item].text, slotX + (slotW - this.items[item].valueWidth) / 2, slotY + (slotH - this.items[item].valueHeight) / 2);
   }
   }

   slotX += slotW + this.slotGap;
   }

   if (this.selection.item == null) {
   return false;
   } else {
   item = this.selection.index;
   int subX = this.width - this.slotWidths[item] - this.menuMarginX;
   int subY = this.height - this.barHeight - this.slotHeights[item] - this.menuMarginY;
   if (this.slotTypes[item] == 4097) {
   subX = this.menuMarginX;
   } else if (this.slotTypes[item] == 257) {
   subY = this.height - this.barHeight - this.slotHeights[item] - this.menuMarginY;
   } else if (this.slotTypes[item] == 272) {
   subX = this.width - this.slotWidths[item] - this.menuMarginX;
   subY = this.menuMarginY;
   } else {
   subX = (this.width - this.slotWidths[item]) / 2;
   }

   this.graphics.setColor(this.menuBackground);
   this.graphics.fillRoundRect(subX, subY, this.slotWidths[item], this.slotHeights[item], this.borderRadius, this.borderRadius);
   this.graphics.setColor(this.menuBorder);
   this.graphics.drawRoundRect(subX, subY, this.slotWidths[item] - 1, this.slotHeights[item] - 1, this.borderRadius, this.borderRadius);
   int labelX = subX + this.labelOffsetX;
   if (this.showIndex) {
   labelX += this.indexOffset;
   }

   labelY = subY + this.labelOffsetY;
   this.graphics.setFont(this.labelFont);

   for(int i = 0; i < this.itemLists[item].size(); ++i) {
   ListItem subItem = (ListItem)this.itemLists[item].elementAt(i);
   subItem.x = subX + this.itemInsetX;
   subItem.y = labelY - this.itemInsetY;
   subItem.width = this.slotWidths[item] - 2 * this.itemInsetX;
   subItem.height = subItem.labelHeight + 2 * this.itemInsetY;
   if (this.selection.item == subItem) {
   this.graphics.setColor(this.selectedMenuBackground);
   this.graphics.fillRoundRect(subItem.x, subItem.y, subItem.width, subItem.height, this.selectedRadius, this.selectedRadius);
   this.graphics.setColor(this.selectedMenuBorder);
   this.graphics.drawRoundRect(subItem.x, subItem.y, subItem.width - 1, subItem.height - 1, this.selectedRadius, this.selectedRadius);
   this.graphics.setColor(this.selectedMenuText);
   } else {
   this.graphics.setColor(this.menuText);
   }

   if (this.showIndex) {
   String indexLabel;
   // Цифра клавиши быстрого выбора пункта
   switch(subItem.keyCode) {
       case Canvas.KEY_NUM0:
           indexLabel = "0";
           break;
       case Canvas.KEY_NUM1:
           indexLabel = "1";
           break;
       case Canvas.KEY_NUM2:
           indexLabel = "2";
           break;
       case Canvas.KEY_NUM3:
           indexLabel = "3";
           break;
       case Canvas.KEY_NUM4:
           indexLabel = "4";
           break;
       case Canvas.KEY_NUM5:
           indexLabel = "5";
           break;
       case Canvas.KEY_NUM6:
           indexLabel = "6";
           break;
       case Canvas.KEY_NUM7:
           indexLabel = "7";
           break;
       case Canvas.KEY_NUM8:
           indexLabel = "8";
           break;
       case Canvas.KEY_NUM9:
           indexLabel = "9";
           break;
       default:
           indexLabel = null;
           break;
   }
   if (indexLabel != null) {
   int w = this.labelFont.stringWidth(indexLabel);
   int indexX = subX + this.indexOffset - w;
   this.graphics.drawString(indexLabel, indexX, labelY);
   }
   }
   
   this.graphics.drawString(subItem.text, labelX, labelY);
   labelY += subItem.labelHeight + this.itemSpacing;
   }

   return false;
   }
   }
   }

   /**
    Обработка нажатия клавиши для управления меню.<br>
    Данный метод обрабатывает события клавиш для навигации по меню, выбора слотов и подменю.<br>
    Параметры:<br>
    keyCode - код клавиши, сравниваемый с типом слота и кодом пункта подменю<br>
    action - направление: 1 — вверх, 6 — вниз, 8 — выбор<br>
    Возвращаемое значение: 
    true, если событие не обработано, false — если оно было использовано.
    */
   public final synchronized boolean onKey(int keyCode, int action) {
   // Слот без подменю уже выбран и ждёт подтверждения
   if (this.selection.index != -1 && this.selection.item == null) {
   return false;
   } else {
   int i;
   ListItem currentItem;
   // Если нет выбранного индекса, выбираем первый слот с соответствующим типом
   if (this.selection.index == -1) {
   for(i = 0; i < this.slotCount; ++i) {
   if (this.items[i] != null && this.items[i].type == keyCode) {
   this.selection.index = i;

   // Если нет подменю для элемента, активируем выбор
   if (this.itemLists[i] == null) {
   this.selection.active = true;
   this.repaint(); // Перерисовываем экран
   return false; // Обработано
   }

   // Выбираем первый элемент в подменю
   currentItem = (ListItem)this.itemLists[i].elementAt(0);
   this.selection.item = currentItem;
   this.repaint();
   return false; // Обработано
   }
   }

   return true; // Не найден подходящий слот
   } else if (this.selection.item == null) {
   // Если нет активного элемента, выходим
   return true;
   } else {
   // Проверка на возврат в основное меню
   for(i = 0; i < this.slotCount; ++i) {
   if (this.items[i] != null && this.items[i].type == keyCode) {
   // Закрываем подменю и сбрасываем состояние
   this.selection.index = -1;
   this.selection.item = null;
   this.repaint();
   return false; // Обработано
   }
   }

   // Обработка выбора по индексу или нажатию кнопок для перемещения по пунктам
   if (this.showIndex) {
   for(i = 0; i < this.itemLists[this.selection.index].size(); ++i) {
   currentItem = (ListItem)this.itemLists[this.selection.index].elementAt(i);
   if (currentItem.keyCode == keyCode) {
   if (this.listener != null) {
   this.listener.onSelect(currentItem); // Отправляем событие выбора
   }

   // Закрываем текущий выбор
   this.selection.item = null;
   this.selection.index = -1;
   this.repaint();
   return false; // Обработано
   }
   }
   }

   // Обработка стрелки вверх для перемещения по списку
   if (action == Canvas.UP) {
   i = this.itemLists[this.selection.index].indexOf(this.selection.item);
   --i;
   if (i < 0) {
   i = this.itemLists[this.selection.index].size() - 1; // Возврат к последнему элементу
   }

   this.selection.item = (ListItem)this.itemLists[this.selection.index].elementAt(i);
   this.repaint();
   return false; // Обработано
   } else if (action == Canvas.DOWN) {
   // Обработка стрелки вниз для перемещения по списку
   i = this.itemLists[this.selection.index].indexOf(this.selection.item);
   ++i;
   if (i >= this.itemLists[this.selection.index].size()) {
   i = 0; // Возврат к первому элементу
   }

   this.selection.item = (ListItem)this.itemLists[this.selection.index].elementAt(i);
   this.repaint();
   return false; // Обработано
   } else if (action == Canvas.FIRE) {
   // Обработка нажатия "Enter"
   if (this.listener != null) {
   this.listener.onSelect(this.selection.item); // Отправляем событие выбора
   }

   // Закрываем текущий выбор
   this.selection.index = -1;
   this.selection.item = null;
   this.repaint();
   return false; // Обработано
   } else {
   // Прочие клавиши поглощаются, пока открыто подменю
   return false;
   }
   }
   }
}

   /**
    * Завершает выбор слота без подменю и определяет, нужно ли продолжить обработку события.<br>
    * 
    * @param keyCode Код клавиши, сравниваемый с типом выбранного слота.
    * @param action Код направления (не используется).
    * @return {@code true}, если событие не обработано и нужно вызвать другой обработчик; {@code false}, если событие обработано.
    */
   public final synchronized boolean onKeyUp(int keyCode, int action) {
   // Проверка, если нет слота, ожидающего подтверждения
   if (!this.selection.active) {
   return true;
   } else if (this.selection.index != -1 && this.selection.item == null && keyCode == this.items[this.selection.index].type) {
   ListItem chosen = this.items[this.selection.index];
   if (this.listener != null) {
   this.selection.active = false;
   this.listener.onSelect(chosen);
   }

   if (chosen.enabled) {
   this.selection.index = -1;
   this.repaint();
   }

   this.selection.index = -1;
   return false;
   } else {
   return true;
   }
}

   /**
    * Метод для диспетчеризации событий нажатия клавиш.
    * Параметры:<br>
    * keyCode - код клавиши<br>
    * action - код направления<br>
    * Возвращает: {@code true}, если событие не обработано, иначе {@code false}.
    */
   public final boolean onKeyRepeat(int keyCode, int action) {
   // Проверка, если код клавиши относится к стрелкам вверх или вниз
   return action != Canvas.UP && action != Canvas.DOWN ? true : this.onKey(keyCode, action); // Если не стрелка, возвращаем true, иначе обрабатываем событие
}

   /**
    Устанавливает слушателя событий выбора в меню.<br>
    Параметры:<br>
    newListener - новый слушатель для обработки событий выбора элементов меню<br>
    */
   public final void setListener(ItemListener newListener) {
   this.listener = newListener;
}

   /**
    * Возвращает текущее количество слотов в меню.
    * Это значение определяет, сколько элементов может содержать меню.
    */
   public final int getSlotCount() {
   return this.slotCount;

   }
   /**
    * Возвращает высоту меню.
    * При автоматической высоте значение вычисляется на основе высоты шрифта и заданного коэффициента.
    */
   public final int getBarHeight() {
   return this.barHeight;

   }
   /**
    * Устанавливает цвет фона меню.
    * Параметры:
    * color - новый цвет фона, задается в формате RRGGBB.
    */
   public final void setBackgroundColor(int color) {
   this.backgroundColor = color;
}
   /**
    * Устанавливает цвет границы меню.
    * Параметры:
    * color - новый цвет границы, задается в формате RRGGBB.
    */
   public final void setBorderColor(int color) {
   this.borderColor = color;
}

   /**
    * Устанавливает горизонтальный отступ слотов от краёв панели.
    * Значение фиксировано (1), параметр не учитывается.
    */
   public final void setPaddingX(int paddingX) {
   this.paddingX = 1;
}
   /**
    * Устанавливает вертикальный отступ слотов от краёв панели.
    * Значение фиксировано (1), параметр не учитывается.
    */
   public final void setPaddingY(int paddingY) {
   this.paddingY = 1;
}

   /**
    * Возвращает массив элементов меню.
    * Каждый элемент представляет собой отдельный пункт меню.
    */
   public final ListItem[] getItems() {
   return this.items;

   }
   /**
    * Устанавливает цвет фона элементов меню.
    * Параметры:
    * background - новый цвет фона, задается в формате RRGGBB.
    */
   public final void setItemBackground(int background) {
   this.itemBackground = background;

   }
   /**
    * Возвращает массив списков элементов.
    * Каждый элемент может содержать вложенные пункты меню.
    */
   public final Vector[] getItemLists() {
   return this.itemLists;

   }
   /**
    * Устанавливает цвет границы элементов меню.
    * Параметры:
    * border - новый цвет границы, задается в формате RRGGBB.
    */
   public final void setItemBorder(int border) {
   this.itemBorder = border;

   }
   /**
    * Устанавливает цвет фона выделенного элемента меню.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setSelectedBackground(int background) {
   this.selectedBackground = 13430527;
}

   /**
    * Устанавливает цвет границы для выделенного элемента.
    * Параметры:
    * border - новый цвет границы, задается в формате RRGGBB.
    */
   public final void setSelectedBorder(int border) {
   this.selectedBorder = border;
}
   /**
    * Устанавливает цвет текста для элементов меню.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setItemText(int text) {
   this.itemText = 16777215;
}
    /**
    * Устанавливает цвет текста для выделенного элемента меню.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setSelectedText(int text) {
   this.selectedText = 0;
}
    /**
    * Устанавливает вертикальный внутренний отступ подменю.
    * Параметры:
    * offsetY - величина вертикального смещения для метки.
    */
   public final void setLabelOffsetY(int offsetY) {
   this.labelOffsetY = offsetY;
}
    /**
    * Устанавливает горизонтальный внутренний отступ подменю.
    * Параметры:
    * offsetX - величина горизонтального смещения для метки.
    */
   public final void setLabelOffsetX(int offsetX) {
   this.labelOffsetX = offsetX;
}

    /**
    * Устанавливает цвет фона подменю.
    * Параметры:
    * color - новый цвет, задается в формате RRGGBB.
    */
   public final void setMenuBackground(int color) {
   this.menuBackground = color;
}
   /**
    * Устанавливает цвет границы подменю.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setMenuBorder(int color) {
   this.menuBorder = 11908533;
}
    /**
    * Устанавливает цвет текста невыделенных пунктов подменю.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setMenuText(int color) {
   this.menuText = 16777215;
}
    /**
    * Устанавливает цвет текста выделенного пункта подменю.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setSelectedMenuText(int color) {
   this.selectedMenuText = 0;
}
     /**
    * Устанавливает цвет фона выделенного пункта подменю.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setSelectedMenuBackground(int color) {
   this.selectedMenuBackground = 13430527;
}
    /**
    * Устанавливает цвет границы выделенного пункта подменю.
    * Значение фиксировано, параметр не учитывается.
    */
   public final void setSelectedMenuBorder(int color) {
   this.selectedMenuBorder = 13430527;
}
     /**
    * Устанавливает горизонтальное смещение для элементов в меню.
    * Параметры:
    * offsetX - величина горизонтального смещения для элементов.
    */
   public final void setItemInsetX(int offsetX) {
   this.itemInsetX = offsetX;
}
      /**
    * Устанавливает вертикальное смещение для элементов в меню.
    * Параметры:
    * offsetY - величина вертикального смещения для элементов.
    */
   public final void setItemInsetY(int offsetY) {
   this.itemInsetY = offsetY;
}
      /**
    * Устанавливает смещение для индекса элементов в меню.
    * Параметры:
    * offset - величина смещения индекса.
    */
   public final void setIndexOffset(int offset) {
   this.indexOffset = offset;
}
      /**
    * Включает отображение индекса в меню.
    * Параметр не учитывается.
    */
   public final void enableIndex(boolean show) {
   this.showIndex = true;
}
      /**
    * Устанавливает радиус угла для слотов меню.
    * Параметры:
    * radius - радиус угла для отображения элементов.
    */
   public final void setCornerRadius(int radius) {
   this.cornerRadius = radius;
}
      /**
    * Устанавливает радиус угла подменю.
    * Параметры:
    * radius - радиус границы для отображения элементов.
    */
   public final void setBorderRadius(int radius) {
   this.borderRadius = radius;
}
      /**
    * Устанавливает радиус угла для выделенного пункта подменю.
    * Параметры:
    * radius - радиус угла для выделенного элемента.
    */
   public final void setSelectedRadius(int radius) {
   this.selectedRadius = radius;
}
      /**
    * Устанавливает вертикальный отступ подменю.
    * Значение фиксировано (1), параметр не учитывается.
    */
   public final void setMenuMarginY(int margin) {
   this.menuMarginY = 1;
}
      /**
    * Устанавливает горизонтальный отступ подменю от края экрана.
    * Значение фиксировано (0), параметр не учитывается.
    */
   public final void setMenuMarginX(int margin) {
   this.menuMarginX = 0;
}

   /**
    * Включает автоматический расчёт высоты панели по высоте шрифта и коэффициенту.
    * Параметр не учитывается.
    */
   public final void setAutoHeight(boolean auto) {
   this.autoHeight = true;
   this.barHeight = (int)(this.valueFont.getHeight() * this.heightFactor);
}

   /**
    * Устанавливает коэффициент для расчёта высоты панели.
    * Значение фиксировано (1.4), параметр не учитывается.
    */
   public final void setHeightFactor(double factor) {
   this.heightFactor = 1.4;
   if (this.autoHeight) {
   this.barHeight = (int)(this.valueFont.getHeight() * this.heightFactor);
   }

}
    /**
    * Устанавливает шрифт для подписей слотов панели.
    * Параметры:
    * font - новый шрифт для значений.
    */
   public final void setValueFont(Font font) {
   this.valueFont = font;
   if (this.autoHeight) {
   this.barHeight = (int)(font.getHeight() * this.heightFactor);
   }

   for(int i = 0; i < this.slotCount; ++i) {
   if (this.items[i] != null) {
   this.measureValue(this.items[i]);
   }
   }

}
    /**
    * Устанавливает шрифт для пунктов подменю.
    * Параметры:
    * font - новый шрифт для меток.
    */
   public final void setLabelFont(Font font) {
   this.labelFont = font;

   for(int i = 0; i < this.slotCount; ++i) {
   if (this.items[i] != null && this.itemLists[i] != null) {
   for(int j = 0; j < this.itemLists[i].size(); ++j) {
   this.measureLabel((ListItem)this.itemLists[i].elementAt(j));
   }
   }
   }

   this.recalculateSlots();
}
    /**
    * Проверяет, установлено ли выделение в меню.
    * Возвращает:
    * true, если элемент выделен, иначе false.
    */
   public final boolean hasSelection() {
   return this.selection.item != null;
}

   /**
    * Нажатие указателя (x, y — в координатах панели): пункт открытого подменю выбирается,
    * слот панели действует как нажатие и отпускание своей клавиши.
    * Возвращает true, если нажатие мимо пунктов.
    */
   public final synchronized boolean onPointer(int x, int y) {
   if (this.selection.item != null) {
   for(int i = 0; i < this.itemLists[this.selection.index].size(); ++i) {
   ListItem item = (ListItem)this.itemLists[this.selection.index].elementAt(i);
   if (x >= item.x && x < item.x + item.width && y >= item.y && y < item.y + item.height) {
   if (this.listener != null) {
   this.listener.onSelect(item);
   }
   this.layout();
   return false;
   }
   }
   }
   for(int i = 0; i < this.slotCount; ++i) {
   ListItem item = this.items[i];
   if (item != null && x >= item.x && x < item.x + item.width && y >= item.y && y < item.y + item.height) {
   this.onKey(item.type, 0);
   this.onKeyUp(item.type, 0);
   return false;
   }
   }
   return true;
}

   /**
    * Закрывает открытое меню и перерисовывает панель; вызывается после смены пунктов.
    */
   public final synchronized void layout() {
   this.selection.index = -1;
   this.selection.item = null;
   this.selection.active = false;
   this.repaint();
}
}

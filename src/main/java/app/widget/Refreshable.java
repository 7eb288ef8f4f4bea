package app.widget;

// Интерфейс Refreshable: требует реализации метода обновления содержимого
public interface Refreshable {
    // Метод refresh() вызывается для обновления вывода
    void refresh();
}

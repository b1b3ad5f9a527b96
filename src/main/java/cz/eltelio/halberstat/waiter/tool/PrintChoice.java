package cz.eltelio.halberstat.waiter.tool;

/**
 * One choice in the failed-print dialog: id 0 = own Bluetooth printer, id > 0 = a server printer,
 * id -1 = delete. print is the print the choice is about.
 */
public class PrintChoice {

    Integer id;
    String text;
    PrintText print;

    public PrintChoice(Integer id, String text, PrintText print) {
        this.id = id;
        this.text = text;
        this.print = print;
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public PrintText getPrint() {
        return print;
    }
}

package cz.eltelio.halberstat.waiter.tool;

/**
 * Jedna volba v dialogu neúspěšného tisku: id 0 = vlastní Bluetooth tiskárna, id > 0 = tiskárna
 * serveru, id -1 = smazání. print je tisk, kterého se volba týká.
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

package samples.start;

public class Door {
    public void open() {
        System.out.println("open");
    }

    public static void main(String[] args) {
        new Door().open();
    }
}

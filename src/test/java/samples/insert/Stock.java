package samples.insert;

public class Stock {
    public void stock() {
        long big = 5L;
        int mine = 10;
        String myStr = "orig-t";
        System.out.println("stock " + big + " " + mine + " " + myStr);
    }

    public static void main(String[] args) {
        new Stock().stock();
    }
}

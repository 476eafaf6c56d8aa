package samples.insert;

public class Branch {
    public void hit(int n) {
        System.out.println("hit " + n);
    }

    public int get(int n) {
        int r = n + 1;
        return r;
    }

    public int parse(int n) {
        int r = n * 2;
        return r;
    }

    public String label(int n) {
        String s = "#" + n;
        return s;
    }

    public void sign(int n) {
        if (n > 0) System.out.println("positive");
        else System.out.println("not positive");
    }

    public int abs(int n) {
        int r;
        if (n < 0) r = -n;
        else r = n;
        return r;
    }

    public static void main(String[] args) {
        Branch b = new Branch();
        b.hit(5);
        b.hit(500);
        System.out.println("get=" + b.get(5));
        System.out.println("parse=" + b.parse(4));
        System.out.println("label=" + b.label(12));
        b.sign(5);
        System.out.println("abs=" + b.abs(-7));
    }
}

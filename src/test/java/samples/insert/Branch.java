/*
 * BranchHook's target. Its methods use branches, a loop with break, a try-catch and a switch, and
 * main calls each one with inputs chosen to take one path. InsertTest compares the printed lines
 * in order.
 */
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
        // r is set on both paths before the single return, and the hook reads this result through
        // originReturn.
        if (n < 0) r = -n;
        else r = n;
        return r;
    }

    public void fill(int n) {
        for (int i = 0; i < n; i++) {
            // With fill(2), i never reaches 3, so the break is not taken.
            if (i == 3) break;
            System.out.println("fill " + i);
        }
    }

    public void read(String s) {
        try {
            System.out.println("int " + Integer.parseInt(s));
        } catch (NumberFormatException e) {
            // For read("x"), the exception message's length prints as bad 21.
            System.out.println("bad " + e.getMessage().length());
        }
    }

    public void shift(int g) {
        switch (g) {
            case 1: System.out.println("low"); break;
            case 2: System.out.println("high");
        }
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
        b.fill(2);
        b.read("12");
        b.read("x");
        // 5 matches no case, so the original prints nothing.
        b.shift(5);
    }
}

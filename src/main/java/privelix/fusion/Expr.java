package privelix.fusion;

import java.util.Arrays;

/** Base of the expression classes: holds the shape; static factories combine expressions. */
public abstract class Expr implements Expression {
  protected final int[] shape;

  protected Expr(int[] shape) { this.shape = shape; }

  public int[] getShape() { return shape; }

  public long getSize() { return Set.size(shape); }

  /** A scalar constant: one nonzero c on the fixed variable x0. */
  public static Expression constTerm(final double c) {
    return new Expr(new int[0]) {
      public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
        // The record is dense and without code, and has one element at position 0.
        Rec r = new Rec(shape, false, false);
        r.nz(0, c);
        r.elem(0);
        r.push(rs);
      }
    };
  }

  /** a + b, both of the same shape. */
  public static Expression add(final Expression a, final Expression b) {
    // Shapes are checked when the expression is built, not when it is evaluated.
    if (!Set.match(a.getShape(), b.getShape())) throw new DimensionError("Mismatching expression shapes");
    return new Expr(a.getShape()) {
      public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
        Rec ra = operand(a, rs, ws, xs), rb = operand(b, rs, ws, xs);
        // The result is sparse only when both operands are, and carries code when either does.
        Rec r = new Rec(shape, ra.hassp && rb.hassp, ra.code || rb.code);
        for (long p = 0, n = getSize(); p < n; ++p) {
          int ea = ra.at(p), eb = rb.at(p);
          // Positions missing from both sparse operands are skipped. Otherwise a's nonzeros, then
          // b's, are appended unmerged, so repeated indexes can remain.
          if (r.hassp && ea < 0 && eb < 0) continue;
          if (ea >= 0) for (int k = ra.ptr[ea]; k < ra.ptr[ea+1]; ++k) r.copy(ra, k);
          if (eb >= 0) for (int k = rb.ptr[eb]; k < rb.ptr[eb+1]; ++k) r.copy(rb, k);
          r.elem(p);
        }
        r.push(rs);
      }
    };
  }

  /** v * e. */
  public static Expression mul(final double v, final Expression e) {
    return new Expr(e.getShape()) {
      public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
        Rec a = operand(e, rs, ws, xs);
        Rec r = new Rec(shape, a.hassp, a.code);
        for (int i = 0; i < a.nelem; ++i) {
          for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) {
            r.nz(a.nidx[k], v * a.cof[k]);
            // r.code equals a.code here, so copyCode always finds a complete code for nonzero k.
            if (r.code) { r.copyCode(a, k); r.atom(2, v); r.atom(5, 0); }
          }
          r.elem(a.pos(i));
        }
        r.push(rs);
      }
    };
  }

  /** p * e for a scalar parameter p; every coefficient gets code multiplying it by p. */
  public static Expression mul(final Parameter p, final Expression e) {
    // Only the size is checked, so any shape of size 1 is accepted.
    if (p.getSize() != 1) throw new DimensionError("Parameter must be a scalar");
    return new Expr(e.getShape()) {
      public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
        Rec rp = operand(p, rs, ws, xs), a = operand(e, rs, ws, xs);
        // The result always has code, because each coefficient now depends on p.
        Rec r = new Rec(shape, a.hassp, true);
        for (int i = 0; i < a.nelem; ++i) {
          for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) {
            r.nz(a.nidx[k], a.cof[k] * rp.cof[0]);
            r.copyCode(a, k);
            r.copyCode(rp, 0);
            r.atom(5, 0);
          }
          r.elem(a.pos(i));
        }
        r.push(rs);
      }
    };
  }

  /** Evaluates e onto ws, pops it and returns a copy of the record. */
  static Rec operand(Expression e, WorkStack rs, WorkStack ws, WorkStack xs) {
    // ws and rs are swapped, so e pushes onto ws and uses rs as scratch. The caller's rs is
    // untouched until the result is pushed.
    e.eval(ws, rs, xs);
    ws.pop_expr();
    // The copy keeps the record apart from ws, which the next operand's evaluation reuses.
    return new Rec(ws);
  }

  /** Row-major stride of dimension d. */
  static long stride(int[] shape, int d) {
    long s = 1;
    // Example: shape {2,3,4} gives strides 12, 4 and 1 for d = 0, 1 and 2.
    for (int i = d + 1; i < shape.length; ++i) s *= shape[i];
    return s;
  }

  /** An expression record copied out of a WorkStack, or one being built to push on it. */
  static final class Rec {
    int[] shape;
    boolean hassp, code;
    int nelem, nnz, natom;
    /**
     * ptr and codeptr are one longer than their data, because they hold an end offset as well as
     * the starts.
     */
    int[] ptr = new int[9], codeptr = new int[9], atoms = new int[8];
    long[] sp = new long[8], nidx = new long[8];
    double[] cof = new double[8], cconst = new double[8];

    /** An empty record to fill with nz, atom and elem. */
    Rec(int[] shape, boolean hassp, boolean code) { this.shape = shape; this.hassp = hassp; this.code = code; }

    /** A copy of the record last popped from ws. */
    Rec(WorkStack ws) {
      shape = Arrays.copyOfRange(ws.i32, ws.shape_base, ws.shape_base + ws.nd);
      // Whether the record has code is taken from natom > 0.
      hassp = ws.hassp; nelem = ws.nelem; nnz = ws.nnz; natom = ws.ncodeatom; code = natom > 0;
      ptr = Arrays.copyOfRange(ws.i32, ws.ptr_base, ws.ptr_base + nelem + 1);
      if (hassp) sp = Arrays.copyOfRange(ws.i64, ws.sp_base, ws.sp_base + nelem);
      nidx = Arrays.copyOfRange(ws.i64, ws.nidxs_base, ws.nidxs_base + nnz);
      cof = Arrays.copyOfRange(ws.f64, ws.cof_base, ws.cof_base + nnz);
      if (code) {
        codeptr = Arrays.copyOfRange(ws.i32, ws.codeptr_base, ws.codeptr_base + nnz + 1);
        atoms = Arrays.copyOfRange(ws.i32, ws.code_base, ws.code_base + natom);
        cconst = Arrays.copyOfRange(ws.f64, ws.cconst_base, ws.cconst_base + natom);
      }
    }

    /** Linear position of element e. */
    long pos(int e) { return hassp ? sp[e] : e; }

    /** The element at linear position p, or -1 when there is none. */
    int at(long p) {
      if (!hassp) return (int)p;
      // sp must be ascending for the binary search. Any not-found result becomes -1.
      int e = Arrays.binarySearch(sp, 0, nelem, p);
      return e < 0 ? -1 : e;
    }

    /** Starts a nonzero; its code atoms follow. */
    void nz(long index, double value) {
      // Capacity doubles, with codeptr kept one longer than nidx.
      if (nnz == nidx.length) {
        nidx = Arrays.copyOf(nidx, 2 * nnz);
        cof = Arrays.copyOf(cof, 2 * nnz);
        codeptr = Arrays.copyOf(codeptr, 2 * nnz + 1);
      }
      nidx[nnz] = index; cof[nnz] = value;
      // The new nonzero's code starts empty, ending where it begins, until atom extends it.
      codeptr[++nnz] = natom;
    }

    void atom(int kind, double c) {
      if (natom == atoms.length) { atoms = Arrays.copyOf(atoms, 2 * natom); cconst = Arrays.copyOf(cconst, 2 * natom); }
      atoms[natom] = kind; cconst[natom] = c;
      // Each atom moves the end of the last nonzero's code.
      codeptr[nnz] = ++natom;
    }

    /** Appends the code of a's nonzero k, or [2 cof] when a has none. */
    void copyCode(Rec a, int k) {
      // A record without code stands in its coefficient as one atom, so every nonzero in r gets a
      // complete code.
      if (!a.code) atom(2, a.cof[k]);
      else for (int i = a.codeptr[k]; i < a.codeptr[k+1]; ++i) atom(a.atoms[i], a.cconst[i]);
    }

    /** Appends a's nonzero k with its code. */
    void copy(Rec a, int k) {
      nz(a.nidx[k], a.cof[k]);
      // Code is copied only when r has code.
      if (code) copyCode(a, k);
    }

    /** Closes an element at position p holding the nonzeros added since the last one. */
    void elem(long p) {
      if (nelem == sp.length) { sp = Arrays.copyOf(sp, 2 * nelem); ptr = Arrays.copyOf(ptr, 2 * nelem + 1); }
      sp[nelem] = p;
      // sp is filled even for dense records, but push copies it only when hassp.
      ptr[++nelem] = nnz;
    }

    void push(WorkStack rs) {
      // Atoms are pushed only when code is set. A record with code false pushes none, even if
      // atoms were added.
      int n = code ? natom : 0;
      rs.alloc_expr(shape.length, nelem, nnz, hassp, n);
      System.arraycopy(shape, 0, rs.i32, rs.shape_base, shape.length);
      System.arraycopy(ptr, 0, rs.i32, rs.ptr_base, nelem + 1);
      if (hassp) System.arraycopy(sp, 0, rs.i64, rs.sp_base, nelem);
      System.arraycopy(nidx, 0, rs.i64, rs.nidxs_base, nnz);
      System.arraycopy(cof, 0, rs.f64, rs.cof_base, nnz);
      if (n > 0) {
        System.arraycopy(codeptr, 0, rs.i32, rs.codeptr_base, nnz + 1);
        System.arraycopy(atoms, 0, rs.i32, rs.code_base, n);
        System.arraycopy(cconst, 0, rs.f64, rs.cconst_base, n);
      }
    }
  }
}

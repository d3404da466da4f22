package privelix.fusion;
import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

/** <P>A model object serves as container to keep track of the problem data, its parameters
    and its solutions.</P>
 */
public class Model extends BaseModel {
  private WorkStack xs;
  private WorkStack ws;
  private WorkStack rs;
  private long[] natconmap_objcodenidx;
  private double[] natconmap_cconst;    // <= constant per code atom
  private int    [] natconmap_code;     // <= code atoms (per parameterized non-zero, list of sequential atoms)
  private int    [] natconmap_codeptr;  // <= start of the code atoms of each parameterized non-zero
  private long    [] natconmap_codenidx; // <= variable index of each parameterized non-zero
  private int    [] natconmap_coderowptre; // <= end of the code block of a row
  private int    [] natconmap_coderowptrb; // <= begin of the code block of a row
  private int natconmap_codeatomtop;
  private int natconmap_codenztop;
  private int natconmap_numparameterized;
  private double[] param_value;
  private int param_num;
  private StringIntMap par_map;
  private int numparameter;
  private Parameter[] parameters;
  private long[] natconmap_slackidx;
  private AccSolutionStatus acceptable_sol;


  public void acceptedSolutionStatus(AccSolutionStatus new_acceptable) {
    acceptable_sol = new_acceptable;
  }

  public ProblemStatus getProblemStatus(SolutionType soltype) {
    SolutionStruct sol = null;
    // Default prefers the integer solution, then the basic one, then the interior one.
    if (soltype == SolutionType.Default) {
      if (sol_itg != null)
        sol = sol_itg;
      else if (sol_bas != null)
        sol = sol_bas;
      else
        sol = sol_itr;
    }
    else if (soltype == SolutionType.Interior)
      sol = sol_itr;
    else if (soltype == SolutionType.Basic)
      sol = sol_bas;
    else if (soltype == SolutionType.Integer)
      sol = sol_itg;

    // A missing solution gives Unknown and never throws.
    if (sol == null) return ProblemStatus.Unknown;
    else             return sol.probstatus;
  }

  public SolutionStatus getDualSolutionStatus(SolutionType soltype) {
    return getSolutionStatus(soltype, false);
  } 
  public SolutionStatus getPrimalSolutionStatus(SolutionType soltype) {
    return getSolutionStatus(soltype, true);
  }

  protected SolutionStatus getSolutionStatus(SolutionType soltype, boolean which) {
    SolutionStruct sol = null;
    try {
      // which=true selects the primal status. A missing solution (SolutionError) gives Undefined.
      sol = get_sol_cache(soltype,which, true);

      if (which)
        return sol.pstatus;
      else
        return sol.dstatus;
    }
    catch (SolutionError e) { /* no solution available */ }
   
    return SolutionStatus.Undefined;

  }


  // Replace the rows sub with the evaluated expression
  protected void update(int[] sub, Expression expr) {

    // The evaluated expression is left in ws; pop_expr discards that entry, while the fields read
    // below still describe its data.
    Expression expr_eval = new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)));

    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nd       = ws.nd;
    int shape_base = ws.shape_base;
    int nelem    = ws.nelem;
    int nnz      = ws.nnz;
    boolean hassp  = ws.hassp;
    int ncodeatom= ws.ncodeatom;

    int ptr_base   = ws.ptr_base;
    int sp_base    = ws.sp_base;

    int nidxs_base = ws.nidxs_base;
    int cof_base   = ws.cof_base;

    int code_base   = ws.code_base;
    int codeptr_base= ws.codeptr_base;
    int cconst_base = ws.cconst_base;

    int [] i32   = ws.i32;
    long  [] i64   = ws.i64;
    double[] f64   = ws.f64;


    // natconmap_slackidx holds slack index plus one, so a positive entry means the row has a slack
    // column at value - 1 and 0 means none.
    int cnslackcount = 0;
    for (int r = 0; r < nelem; r++)
      if (0 < natconmap_slackidx[sub[r]])
        cnslackcount++;


    int rowcount = nelem;
    int nzcount  = (int)(nnz + cnslackcount);


    // Counts go into slot r+1 and are then prefix-summed, so row r spans subrowlen[r] to
    // subrowlen[r+1]. Counts 2,0,3 give 0,2,2,5.
    long subrowlen[] = new long[rowcount + 1];


    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];
      for (int p = p0; p < p1; p++)
        if (0 <= i64[nidxs_base + p])
          subrowlen[r + 1] += 1;

      if (0 < natconmap_slackidx[sub[r]])
        subrowlen[r + 1] += 1;
    }

    for (int r = 0; r < nelem; r++)
      subrowlen[r + 1] += subrowlen[r];

    final int nnzassign = (int)subrowlen[nelem];
    int[]    cidx = new int[nnzassign];
    double[] cval = new double[nnzassign];

 
    // Each row is filled in the same order that was counted: its non-negative entries, then the
    // slack with coefficient -1.
    int k = 0;
    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];
      for (int p = p0; p < p1; p++)
        if (0 <= i64[nidxs_base + p])
        {
          cidx[k] = (int)i64[nidxs_base + p];
          cval[k] = f64[cof_base + p];
          k++;
        }
      if (0 < natconmap_slackidx[sub[r]]) {
        cidx[k] = (int)(natconmap_slackidx[sub[r]] - 1);
        cval[k] = -1.0;
        k++;
      }
    }


    task_putarowlist(sub, subrowlen, cidx, cval);

    // With no code atoms the rows lose their parameterization: the end is set back to the begin
    // and the parameterized count shrinks by the old block length.
    if (ncodeatom == 0) {
      for (int r = 0; r < nelem; r++) {
        natconmap_numparameterized -= (natconmap_coderowptre[sub[r]] - natconmap_coderowptrb[sub[r]]);
        natconmap_coderowptre[sub[r]] = natconmap_coderowptrb[sub[r]];
      }
    }
    else { 
      boolean fullparameterized= true;
      int    ncodenz        = 0;
      int    ncodeatom_expr = 0;
      // Non-zeros whose code is more than a single atom of kind 10 or 2 are stored as parameterized
      for (int r = 0; r < nelem; r++) {
        final int p0 = i32[ptr_base + r];
        final int p1 = i32[ptr_base + r + 1];
        // A non-zero is stored as code unless its code is exactly one atom of kind 10 or 2; this
        // test must match the copy loop below.
        for (int p = p0; p < p1; p++)
          if (i32[codeptr_base + p + 1] - i32[codeptr_base + p] != 1 || (i32[code_base + i32[codeptr_base + p]] != 10 && i32[code_base + i32[codeptr_base + p]] != 2)) {
            ncodenz++;
            ncodeatom_expr += i32[codeptr_base + p + 1] - i32[codeptr_base + p];
          } 
      }


      // The start positions are read before natconmap_codealloc, because the copy below begins at
      // the old tops. The old blocks of these rows are not reused.
      final int ncodenz_start   = natconmap_codenztop;
      final int ncodeatom_start = natconmap_codeatomtop; 
      natconmap_codealloc(ncodenz, ncodeatom_expr);
      int p_to_code = ncodeatom_start;
      int p_to_nz   = ncodenz_start;
      for (int r = 0; r < nelem; r++) {
        natconmap_numparameterized -= (natconmap_coderowptre[sub[r]] - natconmap_coderowptrb[sub[r]]);
        natconmap_coderowptrb[sub[r]] = p_to_nz;
        final int p0 = i32[ptr_base + r];
        final int p1 = i32[ptr_base + r + 1];
        for (int p = p0; p < p1; p++)
          if (i32[codeptr_base + p + 1] - i32[codeptr_base + p] != 1 || (i32[code_base + i32[codeptr_base + p]] != 10 && i32[code_base + i32[codeptr_base + p]] != 2)) {
            for (int codep = i32[codeptr_base + p]; codep < i32[codeptr_base + p + 1]; codep++) {
              natconmap_code[p_to_code]   = i32[code_base + codep];
              natconmap_cconst[p_to_code] = f64[cconst_base + codep];
              p_to_code++;
            }
            // Non-zero n spans natconmap_codeptr[n] to natconmap_codeptr[n+1], so each end goes
            // into slot n+1.
            natconmap_codeptr[p_to_nz +1] = p_to_code;
            natconmap_codenidx[p_to_nz] = i64[nidxs_base + p];
            fullparameterized = (i64[nidxs_base + p] >= 0);
            p_to_nz++;
          } 
      }
      // This check runs after the task rows and the code map have been written.
      natconmap_numparameterized += ncodenz;
      if (!fullparameterized)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    }
  }

  // Replace the entries (sub x sub2) with the evaluated expression
  protected void update(int[] sub, Expression expr, int[] sub2) {
    // Any row with a code block is rejected before the task is changed.
    for (int r = 0; r < sub.length; r++)
      if (natconmap_coderowptrb[sub[r]] < natconmap_coderowptre[sub[r]])
        throw new UpdateError("Cannot update parameterized constraint");

    // This is a dense sub x sub2 grid in row-major order. sub={4,7} and sub2={1,3} give subi
    // 4,4,7,7 and subj 1,3,1,3.
    final int nnzassign = sub.length*sub2.length;
    // Grid cells with no matching term keep 0.0, so they are cleared in the task.
    double[] cval = new double[nnzassign];
    int[] subi = new int[nnzassign];
    int[] subj = new int[nnzassign];

    int      k = 0;
    for (int i = 0; i < sub.length; i++) {
      for (int j = 0; j < sub2.length; j++) {
        subi[k] = sub[i];
        k++;
      }
    }
    int[] subj_i = subi;

    k = 0;
    for (int i = 0; i < sub.length; i++) {
      for (int j = 0; j < sub2.length; j++) {
        subj[k] = sub2[j];
        k++;
      }
    }
    int[] subj_j = subj;

  
    Expression expr_eval = new ExprDense(new ExprCompress(expr));
    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nd       = ws.nd;
    int shape_base = ws.shape_base;
    int nelem    = ws.nelem;
    int nnz      = ws.nnz;
    boolean hassp  = ws.hassp;
    int ncodeatom= ws.ncodeatom;

    int ptr_base   = ws.ptr_base;
    int sp_base    = ws.sp_base;

    int nidxs_base = ws.nidxs_base;
    int cof_base   = ws.cof_base;

    int code_base   = ws.code_base;
    int codeptr_base= ws.codeptr_base;
    int cconst_base = ws.cconst_base;

    int [] i32   = ws.i32;
    long  [] i64   = ws.i64;
    double[] f64   = ws.f64;

    k= 0;
    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];

      int _p = p0;
      int _indj  = 0;
      // This merge assumes sub2 and each row's variable indices are ascending. A match for
      // sub2[_indj] lands in cval[k + _indj], the same slot as the subi/subj pair.
      while (_indj < sub2.length && _p < p1) {
        if (sub2[_indj] < i64[nidxs_base + _p])
          _indj++;
        else if (sub2[_indj] > i64[nidxs_base + _p]) {
          _p++;
        }
        else {
          cval[k + _indj] = f64[cof_base + _p];
          _indj++;
          _p++;
        }
      }
      // k moves on by a whole grid row even when nothing matched, so row r of the expression goes
      // to sub[r].
      k += sub2.length;
    }

    task_putaijlist(subj_i, subj_j, cval, nnzassign);

    if (ncodeatom == 0) {
      for (int r = 0; r < nelem; r++) {
        natconmap_numparameterized -= (natconmap_coderowptre[sub[r]] - natconmap_coderowptrb[sub[r]]);
        natconmap_coderowptre[sub[r]] = natconmap_coderowptrb[sub[r]];
      }
    }
    else { 
      boolean fullparameterized= true;
      int    ncodenz        = 0;
      int    ncodeatom_expr = 0;
      // Non-zeros whose code is more than a single atom of kind 10 or 2 are stored as parameterized
      for (int r = 0; r < nelem; r++) {
        final int p0 = i32[ptr_base + r];
        final int p1 = i32[ptr_base + r + 1];
        for (int p = p0; p < p1; p++)
          if (i32[codeptr_base + p + 1] - i32[codeptr_base + p] != 1 || (i32[code_base + i32[codeptr_base + p]] != 10 && i32[code_base + i32[codeptr_base + p]] != 2)) {
            ncodenz++;
            ncodeatom_expr += i32[codeptr_base + p + 1] - i32[codeptr_base + p];
          } 
      }


      final int ncodenz_start   = natconmap_codenztop;
      final int ncodeatom_start = natconmap_codeatomtop; 
      natconmap_codealloc(ncodenz, ncodeatom_expr);


      int p_to_code = ncodeatom_start;
      int p_to_nz   = ncodenz_start;



      for (int r = 0; r < nelem; r++) {
        natconmap_numparameterized -= (natconmap_coderowptre[sub[r]] - natconmap_coderowptrb[sub[r]]);
        natconmap_coderowptrb[sub[r]] = p_to_nz;
        final int p0 = i32[ptr_base + r];
        final int p1 = i32[ptr_base + r + 1];
        for (int p = p0; p < p1; p++)
          if (i32[codeptr_base + p + 1] - i32[codeptr_base + p] != 1 || (i32[code_base + i32[codeptr_base + p]] != 10 && i32[code_base + i32[codeptr_base + p]] != 2)) {
            for (int codep = i32[codeptr_base + p]; codep < i32[codeptr_base + p + 1]; codep++) {
              natconmap_code[p_to_code]   = i32[code_base + codep];
              natconmap_cconst[p_to_code] = f64[cconst_base + codep];
              p_to_code++;
            }
            natconmap_codeptr[p_to_nz +1] = p_to_code;
            natconmap_codenidx[p_to_nz] = i64[nidxs_base + p];
            fullparameterized = (i64[nidxs_base + p] >= 0);
            p_to_nz++;
          } 
      }
      natconmap_numparameterized += ncodenz;
      if (!fullparameterized)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    }
  }


  /** <P>Updates an objective expression.</P>
   *  
   *  <P>Currently only linear terms can be updated.</P>
   * @param expr
   * @param var
   * @throws DimensionError
   * @throws UpdateError 
   */
  public void updateObjective(Expression expr, Variable var)  {
    // The objective must be a scalar expression.
    if (expr.getSize() != 1)
      throw new DimensionError("Invalid expression size for objective");
    if (natconmap_objcodenidx != null)
      throw new UpdateError("Cannot update parameterized objective"); 

    final int numinst = var.numInst();
    long idxs[] = new long[numinst];

    // For a sparse variable the first array gets the positions, which are not kept; only the
    // indices in idxs are used.
    if (numinst < var.getSize())
      var.inst(0, new long[numinst], 0, idxs);
    else
      var.inst(0, idxs);


    // Negative instance indices cannot be given to task_putclist, so they are rejected.
    for (int r = 0; r < numinst; r++)
      if (idxs[r] < 0)
        throw new UpdateError("Updating semidefinite terms is currently not possible"); 
    
    // The check is strict, so duplicate indices count as unordered.
    boolean is_ordered = true;
    for (int r = 0; r < numinst-1; r++)
      is_ordered = is_ordered && (idxs[r] < idxs[r+1]);

    int[] idx32;
    if (is_ordered) {
      idx32 = new int[numinst];
      for (int r = 0; r < numinst; r++)
        idx32[r] = (int)idxs[r];
    }
    else {
      long[]perm = new long[numinst];
      for (int r = 0; r < numinst; r++)
        perm[r] = r;
      // perm is sorted by the idxs keys, which gives idx32 in ascending order as the merge walk
      // below requires.
      CommonTools.argQsort(perm,idxs,null,0,numinst);
      idx32 = new int[numinst];
      for (int r = 0; r < numinst; r++)
        idx32[r] = (int)idxs[(int)perm[r]];
    }

    // Columns of var with no term in the expression get coefficient 0.0.
    double [] cof   = new double[idx32.length];
    int [] nidxs = idx32; 

    Expression expr_eval = new ExprDense(new ExprCompress(expr));
    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nd       = ws.nd;
    int nelem    = ws.nelem;
    int nnz      = ws.nnz;
    boolean hassp  = ws.hassp;
    int ncodeatom= ws.ncodeatom;
    int shape_base = ws.shape_base;
    int ptr_base   = ws.ptr_base;
    int sp_base    = ws.sp_base;
    int nidxs_base = ws.nidxs_base;
    int cof_base   = ws.cof_base;
    int code_base   = ws.code_base;
    int codeptr_base= ws.codeptr_base;
    int cconst_base = ws.cconst_base;

    // A parameterized expression is only found after evaluation, so this check runs after eval.
    if (ncodeatom > 0)
      throw new UpdateError("Cannot update parameterized objective");

    int [] i32   = ws.i32;
    long  [] i64   = ws.i64;
    double[] f64   = ws.f64;

    int k= 0;
    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];

      int _p = p0;
      int _indj  = 0;
      while (_indj < idx32.length && _p < p1) {
        if (idx32[_indj] < i64[nidxs_base + _p])
          _indj++;
        else if (idx32[_indj] > i64[nidxs_base + _p]) {
          _p++;
        }
        else {
          cof[k + _indj] = f64[cof_base + _p];
          _indj++;
          _p++;
        }
      }
      k += idx32.length;
    }

    // Only the columns of var are set; the other objective coefficients are kept.
    task_putclist(nidxs, cof);
  }


  private Parameter parameter_unchecked(String name, int[] shape, long[] sparsity) {
    // An empty name makes an anonymous parameter. It is neither checked for duplicates nor
    // registered.
    if (name.length() > 0 && par_map.hasItem(name))
      throw new NameError("Duplicate parameter name");

    long shapesize = Set.size(shape);
    // A sparse parameter takes one value slot per listed index, and a dense one takes one per
    // element.
    int nn = (sparsity != null) ? sparsity.length : (int)shapesize;


    if (param_value == null) {
      param_value = new double[nn];
    }
    else if (param_num+nn > param_value.length) {

      double[] aux = param_value;
      // The new capacity is the larger of double the old one and the exact need. With length 10, 9
      // used and nn 15 it is 25, not 20.
      param_value = new double[ 2*aux.length > aux.length+nn ? 2*aux.length : aux.length+nn];
      if (param_num > 0)
        Tools.arraycopy(aux, 0, param_value, 0, param_num);
    }
    // Each parameter owns the contiguous slots param_num to param_num+nn-1 in param_value.
    int[] paridx = new int[nn];
    for (int i = 0; i < nn; i++)
      paridx[i] = param_num+i;

    Parameter param = new ParameterImpl(this, shape, sparsity, paridx);

    param_num += nn;
    if (name.length() > 0) {
      if (parameters == null || numparameter == parameters.length) {
        Parameter[] pars_new = new Parameter[numparameter*2+64];
        for (int i = 0; i < pars_new.length; i++)
          pars_new[i] = null;
        for (int i = 0; i < numparameter; i++)
          pars_new[i] = parameters[i];
        parameters = pars_new;
      }
      parameters[numparameter] = (Parameter)param;
      // par_map maps a name to its position in parameters.
      par_map.setItem(name, numparameter);
      numparameter++;
    }


    return param;
  }

  private Parameter parameter_(String name, int[] n, long[] sp) {
    int shape_dim = n.length;

    boolean ordered = true;

    if (sp != null && sp.length > 0) {
      // Since the indices must strictly increase, checking only the last one against the shape
      // size bounds them all. An out-of-range index is also reported as unordered.
      if (sp[sp.length - 1] >= Set.size(n))
        ordered = false;
      for (int i = 1; i < sp.length; i++)
        ordered = ordered && sp[i - 1] < sp[i];
      if (!ordered)
        throw new IndexError("Unordered sparsity pattern");
    }
    return parameter_unchecked(name, n, sp);
  }

}

package privelix.fusion;

import java.io.Writer;

import privelix.DataCallback;
import privelix.Progress;
import privelix.Task;
import privelix.fusion.Utils.Tools;

/**
* Class Model defines "empty" models, to which new variables and
* constraints can be added. A model that contains variables and
* constraints can be optimized by submitting the model to a solver
* configured via parameters. After the optimization is completed,
* a solution can retrieved.
*
* Models maintain an internal task.
*/
public class Model extends BaseModel {


  private long[] natconmap_objcodenidx;
  private int[] natconmap_objcode;
  private int[] natconmap_objcodeptr;
  private double[] natconmap_objcconst;
  private int[] natconmap_code;
  private int[] natconmap_codeptr;
  private long[] natconmap_codenidx;
  private int[] natconmap_coderowptrb;
  private int[] natconmap_coderowptre;
  private double[] natconmap_cconst;
  private int natconmap_numparameterized;
  private Parameter[] parameters;

  private double[] param_value;

  private WorkStack xs;




  private ModelConstraint[]   cons;

  private ModelVariable[]     vars;

  public static void putlicensecode(int[] code)   { env_putlicensecode(code); }



  @Override
  public void dispose()
  {
    for(int i = 0; i < vars.length; ++i)
      vars[i] = null;
    for(int i = 0; i < cons.length; ++i)
      cons[i] = null;
    for(int i = 0; i < barvars.length; ++i)
      barvars[i] = null;
    // parameters may be null when the model has none.
    if(parameters != null)
      for(int i = 0; i < parameters.length; ++i)
        parameters[i] = null;
    super.dispose();
  }



  protected void nativeVarToStr(int idx, privelix.fusion.Utils.StringBuffer sb)
  {
      // A negative map entry marks a native index with no element behind it.
      if(idx < 0 || idx >= natvarmap_idx.length || natvarmap_idx[idx] < 0)
          throw new IndexError("Native variable index is invalid");

      vars[natvarmap_blockid[idx]].elementName(natvarmap_idx[idx],sb);
  }




  /**
   * Return reference to the underlying PRIVELIX task object.
   */
  public Task         getTask()                       { return task_get();                  }
  public void         getConstraintDuals(boolean p, int[] csub, double[] duals, int offs) throws SolutionError
  {
      int n = csub.length;
      double[] slx = getSolution_slx(SolutionType.Default); double[] sux = getSolution_sux(SolutionType.Default); double[] bars = getSolution_bars(SolutionType.Default);
      double[] slc = getSolution_slc(SolutionType.Default); double[] suc = getSolution_suc(SolutionType.Default);
      for(int i = 0; i < n; ++i)
      {
          // Negative slack index: semidefinite element, positive: variable index + 1, zero: the row itself
          long s_idx = natconmap_slackidx[csub[i]];
          if(s_idx < 0)
          {
              long barvar_offs = -s_idx-1;
              if(p) duals[offs+i] = bars[(int)barvar_offs];
              else  duals[offs+i] = -bars[(int)barvar_offs];
          }
          else if (s_idx > 0)
              duals[offs+i] = slx[(int)(s_idx-1)] - sux[(int)(s_idx-1)];
          else
              if(p) duals[offs+i] = slc[csub[i]];
              else  duals[offs+i] = -suc[csub[i]];
      }
  }
  public void getConstraintValues(boolean p, int[] csub, double[] duals, int offs) throws SolutionError
  {
      int n = csub.length;
      // p picks the primal arrays (xx, barx, xc) or the dual ones (yx, bars, y). The output array
      // holds values, not duals, despite its name. The slack encoding is the same as in
      // getConstraintDuals.
      double[] slx = p ? getSolution_xx(SolutionType.Default) : getSolution_yx(SolutionType.Default); double[] bars = p ? getSolution_barx(SolutionType.Default) : getSolution_bars(SolutionType.Default);
      double[] slc = p ? getSolution_xc(SolutionType.Default) : getSolution_y(SolutionType.Default);
      for(int i = 0; i < n; ++i)
      {
          long s_idx = natconmap_slackidx[csub[i]];
          if(s_idx < 0)
              duals[offs+i] = bars[(int)(-s_idx-1)];
          else if (s_idx > 0)
              duals[offs+i] = slx[(int)(s_idx-1)];
          else
              duals[offs+i] = slc[csub[i]];
      }
  }
  public void getVariableDuals(boolean p, long[] vsub, double[] duals, int offs) throws SolutionError
  {
      int n = vsub.length;
      if (p)
      {
          double[] slx = getSolution_slx(SolutionType.Default);
          for(int i = 0; i < n; ++i)
          {
              // A positive index is used directly, with no minus-one shift. Zero and negative
              // indices give 0.0.
              if(vsub[i] > 0)
                  duals[offs+i] = slx[(int)vsub[i]];
              else
                  duals[offs+i] = 0.0;
          }
      }
      else
      {
          double[] sux = getSolution_sux(SolutionType.Default);
          for(int i = 0; i < n; ++i)
          {
              if(vsub[i] > 0)
                  duals[offs+i] = -sux[(int)vsub[i]];
              else
                  duals[offs+i] = 0.0;
          }
      }
  }
  public void getVariableValues(boolean p, long[] vsub, double[] values, int offs) throws SolutionError
  {
      int n = vsub.length;

      double[] tval  = p ? getSolution_xx(SolutionType.Default) : getSolution_yx(SolutionType.Default);
      // tvbar stays null when there are no semidefinite elements, so a negative index is only
      // valid if natbarvar_numbarvarelm > 0.
      double[] tvbar = natbarvar_numbarvarelm > 0 ? (p ? getSolution_barx(SolutionType.Default) : getSolution_bars(SolutionType.Default)) : null;

      // Positive index: linear variable, negative index: semidefinite element
      for(int i = 0; i < n; ++i)
          if(vsub[i] > 0)       values[offs+i] = tval[(int)vsub[i]];
          else if (vsub[i] < 0) values[offs+i] = tvbar[(int)(-vsub[i]-1)];
          else                  values[offs+i] = 0.0;
  }


  public void setVariableValues(boolean p, long[] vsub, double[] values)
  {
      // Only primal values are stored; with p false this does nothing.
      if(p) {
         int num = 0;
         // Zero counts as valid here, unlike in the getters. Two passes size the arrays exactly.
         for(int l = 0; l < vsub.length; ++l)
             if(vsub[l] >= 0) ++num;

         int[] ind = new int[num];
         double[] val = new double[num];
         for(int l = 0, j = 0; l < vsub.length; ++l)
             if(vsub[l] >= 0)
             {
                 ind[j] = (int)vsub[l];
                 val[j] = values[l];
                 ++j;
             }
             setSolution_xx(ind, val);
      }
  }

  public void flushNames()
  {
      for(int i = 0; i < vars.length; ++i)
          if (vars[i] != null) vars[i].flushNames();
      for(int i = 0; i < barvars.length; ++i)
          if (barvars[i] != null) barvars[i].flushNames();
      for(int i = 0; i < cons.length; ++i)
          if (cons[i] != null) cons[i].flushNames();
  }
  /**
   * Parameter coefficients are not refreshed, so the file holds those from the last flush.
   */
  public void writeTaskNoFlush(String sol)
  {
    flushNames();

    task_write(sol);
  }
  public void writeTask(String sol)
  {
    flushNames();

    flush_parameters();

    task_write(sol);
  }


  public long         getSolverLIntInfo(String s)         { return task_get_liinf(s);           }
  public int          getSolverIntInfo(String s)          { return task_get_iinf(s);            }
  public double       getSolverDoubleInfo(String s)       { return task_get_dinf(s);            }

  public void         setCallbackHandler(Progress cb)     { task_setCallbackHandler(cb);        }
  public void         setDataCallbackHandler(DataCallback cb)   { task_setDataCallbackHandler(cb); }
  public void         setLogHandler(Writer cb)            { task_setLogHandler(cb);             }
  public void         setSolverParam(String name, double val)
  {
      Parameters.setParameter(this, name, val);
  }
  public void         setSolverParam(String name, int val)
  {
      Parameters.setParameter(this, name, val);
  }
  public void         setSolverParam(String name, String val)
  {
      Parameters.setParameter(this, name, val);
  }
  public void         breakSolver()                       { task_break_solve();                 }

  public void         optserverHost(String h)             { task_putoptserver_host(h);          }


  /**
   * Solve the model.
   */
  public void solve(String host, String key) throws OptimizeError
  {
    // Initial values and current parameter coefficients must reach the task before it solves.
    // Otherwise the solve sees stale data.
    flushSolutions();
    flush_parameters();
    task_solve(true,host,key);
  }
  /**
   * Solve the model.
   */
  public void solve() throws OptimizeError
  {
    flushSolutions();
    flush_parameters();
    task_solve(false,"","");
  }

  private void flush_parameters()
  {
    if(natconmap_numparameterized > 0)
    {
      // Updating the coefficients of parameterized linear constraints
      int numcon = task_numcon();

      double[] param_aval = new double[natconmap_numparameterized];
      int[]    param_acol = new int[natconmap_numparameterized];
      int[]    param_afix = new int[natconmap_numparameterized];

      // Writes the row number once per parameterized entry, in row order. evaluate_parameterized
      // visits entries in the same order, so param_afix lines up with param_acol and param_aval.
      // natconmap_numparameterized must equal the total of all row lengths.
      int ci = 0;
      for(int i = 0; i < numcon; ++i)
      {
        int len = natconmap_coderowptre[i] - natconmap_coderowptrb[i];
        if(len > 0)
        {
          for(int j = ci; j < ci+len; ++j)
            param_afix[j] = i;
          ci += len;
        }
      }

      evaluate_parameterized(xs,numcon,natconmap_coderowptrb,natconmap_coderowptre,natconmap_codenidx,natconmap_codeptr,natconmap_code,natconmap_cconst,param_acol,param_aval);

      task_putaijlist(param_afix,param_acol,param_aval,natconmap_numparameterized);
    }

    if(natconmap_objcodenidx != null)
    {
      int objlen = natconmap_objcodenidx.length;
      int[]    sub = new int[objlen];
      double[] val = new double[objlen];

      // The objective is treated as one row holding every entry, from 0 to objlen.
      int[] istart = new int[1]; istart[0] = 0;
      int[] iend = new int[1]; iend[0] = natconmap_objcodenidx.length;

      evaluate_parameterized(xs,1,istart,iend,natconmap_objcodenidx,natconmap_objcodeptr,natconmap_objcode,natconmap_objcconst,sub,val);
      task_putclist(sub,val);
    }
  }
  public void flushParameters()
  {
      flush_parameters();
  }


  /**
   * Evaluates stack-programs into coefficients. Rows j in [0,numj) own entries
   * rowptrb[j]..rowptre[j]; entry i runs codes rowptr[i]..rowptr[i+1]. Results go to msub/mval in
   * visiting order, so both need one slot per entry. Example: codes {2,2,3} with rcst {1.5,2.0,0}
   * push 1.5, push 2.0, add, giving 3.5.
   */
  private void evaluate_parameterized(WorkStack xs,int numj, int[] rowptrb, int[] rowptre, long[] nidx, int[] rowptr, int[] rcode, double[] rcst, int[] msub, double[] mval)
  {
    // Every code pushes at most one value, so rcode.length slots always cover the deepest stack.
    int stackstart = xs.allocf64(rcode.length);
    int stacksize = 0;
    double[] stack = xs.f64;

    int ii = 0;
    for(int j = 0; j < numj; ++j)
    {
      for (int i = rowptrb[j]; i < rowptre[j]; ++i)
      {
        int cptrb = rowptr[i];
        int cptre = rowptr[i+1];
        for(int c = cptrb; c < cptre; ++c)
        {
          // Code 0 and any unlisted code leave the stack unchanged.
          if (rcode[c] != 0)
          {
            if (rcode[c] == 1) /* PCON */
            {
                // For a parameter load, rcst holds an index into param_value, not a value.
                stack[stackstart+stacksize++] = param_value[(int)rcst[c]];
            }
            else if (rcode[c] == 2) /* CST */
            {
                stack[stackstart+stacksize++] = rcst[c];
            }
            else if (rcode[c] == 3) /* ADD */
            {
                stack[stackstart+stacksize-2] += stack[stackstart+stacksize-1];
                --stacksize;
            }
            else if (rcode[c] == 4) /* NEG */
            {
                stack[stackstart+stacksize-1] = -stack[stackstart+stacksize-1];
            }
            else if (rcode[c] == 5) /* MUL */
            {
                stack[stackstart+stacksize-2] *= stack[stackstart+stacksize-1];
                --stacksize;
            }
            else if (rcode[c] == 6) /* INV */
            {
                stack[stackstart+stacksize-1] = 1.0/stack[stackstart+stacksize-1];
            }
            else if (rcode[c] == 8) /* SUM */
            {
                double accum = 0.0;
                // rcst gives how many values to pop; all are summed and replaced by one.
                for(int k = 0, K = (int)rcst[c]; k < K; ++k,--stacksize)
                    accum += stack[stackstart+stacksize-1];
                stack[stackstart+stacksize++] = accum;
            }
          }
        }
        msub[ii] = (int)nidx[i];
        // The entry's value is the bottom stack slot; the stack is reset for the next entry.
        mval[ii] = stack[stackstart];
        stacksize = 0;
        ++ii;
      }
    }

    // Releases exactly what allocf64 took above, keeping the work stack balanced.
    xs.popf64(rcode.length);

  }


  public void flushSolutions()
  {
      flush_initsol(SolutionType.Interior);
      flush_initsol(SolutionType.Integer);
      flush_initsol(SolutionType.Basic);
  }
  private void flush_initsol(SolutionType whichsol)
  {
      // Only runs once some initial value has been set. The base is the current cached primal xx,
      // cut to numvar. If no acceptable solution exists, the SolutionError is swallowed and the
      // base stays all zeros.
      if(initsol_xx != null)
      {
          int numvar = task_numvar();
          double[] tmpxx = new double[numvar];
          try
          {
              SolutionStruct tmps = get_sol_cache(whichsol,true);

              if(tmps.xx != null)
                  Tools.arraycopy(tmps.xx, 0, tmpxx, 0, tmps.xx.length<numvar?tmps.xx.length:numvar);

          }
          catch(SolutionError e) {}
          // Only entries the user flagged replace the base; the whole 0..numvar slice is then
          // written.
          for(int i = 0, len = (initsol_xx.length < tmpxx.length ? initsol_xx.length : tmpxx.length) ; i < len; ++i)
              if(initsol_xx_flag[i]) tmpxx[i] = initsol_xx[i];

          task_putxx_slice(whichsol, 0, numvar, tmpxx);
      }
  }

  public SolutionStatus getDualSolutionStatus()     { return getDualSolutionStatus(solutionptr);     }
  public ProblemStatus getProblemStatus()           { return getProblemStatus(solutionptr);           }
  public SolutionStatus getPrimalSolutionStatus()   { return getPrimalSolutionStatus(solutionptr);   }
  /**
   * Passes p false, so the dual status must be acceptable, not the primal one.
   */
  public double         dualObjValue() throws SolutionError    { return get_sol_cache(SolutionType.Default,false).dobj; }

  public double         primalObjValue() throws SolutionError { return get_sol_cache(SolutionType.Default,true).pobj;  }

  /**
   * Get the solution cache for given solution type.
   */
  protected SolutionStruct get_sol_cache(SolutionType sol,boolean p,boolean ignore_acc) throws SolutionError
  {
      SolutionStruct s = null;

      SolutionType stype = sol;
      // Default first resolves to the selected solution. If that is Default too, the integer
      // solution wins, then basic, then interior.
      if (stype == SolutionType.Default)
          stype = solutionptr;
      if(stype == SolutionType.Default)
      {
          if (sol_itg != null)       s = sol_itg;
          else if (sol_bas != null ) s = sol_bas;
          else                       s = sol_itr;
      }
      else if(stype == SolutionType.Interior)       s = sol_itr;
      else if(stype == SolutionType.Basic)          s = sol_bas;
      else if(stype == SolutionType.Integer)        s = sol_itg;


      if(s == null)
      {
          throw new SolutionError("Solution not available");
      }

      // With p true, this throws only when the primal status is not acceptable. With p false, it
      // throws only when the dual status is not acceptable. ignore_acc skips the check.
      if(!ignore_acc && (!p || !s.isPrimalAcceptable(acceptable_sol)) && (p || !s.isDualAcceptable(acceptable_sol)) )
      {
          privelix.fusion.Utils.StringBuffer msg = new privelix.fusion.Utils.StringBuffer();
          SolutionStatus pss = s.pstatus; ProblemStatus ps = s.probstatus;
          if(!p) pss = s.dstatus;

          msg.a("Solution status is ");
          if(pss == SolutionStatus.Undefined) msg.a("Undefined");
          else if(pss == SolutionStatus.Unknown) msg.a("Unknown");
          else if(pss == SolutionStatus.Optimal) msg.a("Optimal");
          else if(pss == SolutionStatus.Feasible) msg.a("Feasible");
          else if(pss == SolutionStatus.Certificate) msg.a("Certificate");
          else if(pss == SolutionStatus.IllposedCert) msg.a("IllposedCert");
          msg.a(" but ");
          if(acceptable_sol == AccSolutionStatus.Anything) msg.a("Anything");
          else if(acceptable_sol == AccSolutionStatus.Optimal) msg.a("Optimal");
          else if(acceptable_sol == AccSolutionStatus.Feasible) msg.a("at least Feasible");
          else if(acceptable_sol == AccSolutionStatus.Certificate) msg.a("Certificate");
          msg.a(" is expected.");
          msg.a(" Reason: Accessing ");
          if(s==sol_itr) msg.a("interior-point solution");
          else if(s==sol_bas) msg.a("basic solution");
          else if(s==sol_itg) msg.a("integer solution");
          msg.a(" whose problem status is ");
          if(ps == ProblemStatus.Unknown) msg.a("Unknown");
          else if(ps == ProblemStatus.PrimalAndDualFeasible) msg.a("PrimalAndDualFeasible");
          else if(ps== ProblemStatus.PrimalFeasible) msg.a("PrimalFeasible");
          else if(ps== ProblemStatus.DualFeasible) msg.a("DualFeasible");
          else if(ps== ProblemStatus.PrimalInfeasible) msg.a("PrimalInfeasible");
          else if(ps== ProblemStatus.DualInfeasible) msg.a("DualInfeasible");
          else if(ps== ProblemStatus.PrimalAndDualInfeasible) msg.a("PrimalAndDualInfeasible");
          else if(ps== ProblemStatus.IllPosed) msg.a("IllPosed");
          else if(ps== ProblemStatus.PrimalInfeasibleOrUnbounded) msg.a("PrimalInfeasibleOrUnbounded");
          msg.a(".");


          throw new SolutionError(msg.toString());
      }
      return s;
  }

  protected SolutionStruct get_sol_cache(SolutionType sol, boolean p) throws SolutionError { return get_sol_cache(sol,p,false); }

  protected void setSolution_xx(int[] sub, double[] val)
    {
        ensure_initsol_xx();
        for(int i = 0; i < sub.length; ++i)
        {
            initsol_xx[sub[i]] = val[i];
            // The flag marks the entry so flush_initsol overrides only user-set values.
            initsol_xx_flag[sub[i]] = true;}

    }

    protected void ensure_initsol_xx()
    {
        // Grows to the current variable-map size and keeps the old values and flags. It never
        // shrinks.
        int numitem = natvarmap_idx.length;

        if(initsol_xx == null)
        {
            initsol_xx = new double[numitem];
            boolean[] tmp = new boolean[numitem];
            for(int i = 0; i < tmp.length; ++i)
                tmp[i] = false;
            initsol_xx_flag = tmp;
        }
        else if(initsol_xx.length < numitem)
        {
            double[] tmp1 = initsol_xx;
            boolean[] tmp2 = initsol_xx_flag;
            initsol_xx = new double[numitem];
            initsol_xx_flag = new boolean[numitem];
            Tools.arraycopy(tmp1,0,initsol_xx,0,tmp1.length);
            for(int i = 0; i < tmp2.length; ++i)
                initsol_xx_flag[i] = tmp2[i];
        }
    }

  protected double[] getSolution_bars(SolutionType sol) throws SolutionError      { return get_sol_cache(sol,false).bars; }
  protected double[] getSolution_barx(SolutionType sol) throws SolutionError      { return get_sol_cache(sol,true).barx;  }
  protected double[] getSolution_y(SolutionType sol) throws SolutionError        { return get_sol_cache(sol,false).y;    }
  protected double[] getSolution_xc(SolutionType sol) throws SolutionError        { return get_sol_cache(sol,true).xc;    }
  protected double[] getSolution_snx(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).snx;    }
  protected double[] getSolution_suc(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).suc;    }
  protected double[] getSolution_slc(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).slc; }
  protected double[] getSolution_sux(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).sux; }
  protected double[] getSolution_slx(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).slx; }
  protected double[] getSolution_yx(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,false).yx; }
  protected double[] getSolution_xx(SolutionType sol) throws SolutionError       { return get_sol_cache(sol,true).xx;  }

  private long[] natconmap_slackidx;

  private ModelVariable[]  barvars;
  private int             natbarvar_numbarvarelm;


  private boolean[] initsol_xx_flag;
  private double[]  initsol_xx;


  private int[] natvarmap_idx;
  private int[] natvarmap_blockid;

  private SolutionType solutionptr;
  public void selectedSolution(SolutionType s)
  {
      solutionptr = s;
  }

  private AccSolutionStatus acceptable_sol;

  public AccSolutionStatus getAcceptedSolutionStatus() { return acceptable_sol;}

}

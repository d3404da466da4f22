package privelix.fusion;
import privelix.fusion.Utils.StringIntMap;

/**
 * A Model expresses a mathematical optimization problem, built from
 * variables, constraints, expressions, parameters and domains.
 */
public class Model extends BaseModel {
  private WorkStack xs;
  private double    [] natconmap_objcconst;
  private int       [] natconmap_objcode;
  private int       [] natconmap_objcodeptr;
  private long      [] natconmap_objcodenidx;
  private int       [] natconmap_coderowptre;
  private int       [] natconmap_coderowptrb;
  private int natconmap_numparameterized;
  private int       [] natconmap_idx;
  private long      [] natconmap_slackidx;
  private int       [] natconmap_blockid;
  private LinkedBlocks natconmap;
  private StringIntMap var_map;
  private int       [] natbarvar_j;
  private int       [] natbarvar_i;
  private int       [] natbarvar_idx;
  private int       [] natvarmap_type;
  private int       [] natconemap_dim;
  private LinkedBlocks natconemap;
  private ModelVariable [] vars;
  private int       [] natvarmap_idx;
  private int       [] natvarmap_blockid;
  private LinkedBlocks natvarmap;

  private Parameter parameter_(String name,
                               int [] dims,
                               int [][] sparsity)
  {
    if (sparsity == null)
      return parameter_unchecked(name,dims,null);

    // A null sparsity means a dense parameter. Otherwise each row of sparsity is one coordinate,
    // and every row must have the length of sparsity[0], which must equal dims.length. An empty
    // sparsity array fails here.
    int nd   = sparsity.length;
    int ndim = sparsity[0].length;

    if (dims.length != ndim)
      throw new LengthError("Invalid sparsity");

    long [] idxs    = new long[nd];
    long [] strides = new long[ndim];

    // Row-major strides, with the last dimension varying fastest. For dims {3,4} the strides are
    // {4,1}. A zero-length coordinate row cannot reach this line without failing, because
    // strides[-1] is out of range.
    strides[ndim-1] = 1;
    for(int i = 1 ; i < ndim ; ++i)
      strides[ndim-1-i] = strides[ndim-i]*dims[ndim-i];

    // Each coordinate becomes a linear index: (2,1) in dims {3,4} gives 2*4+1 = 9. The int
    // coordinate is widened to long by the multiplication, so the product does not overflow int.
    // Coordinates are not range-checked here.
    for(int i = 0 ; i < nd ; ++i)
    {
      idxs[i] = 0l; 
      for(int j = 0 ; j < ndim ; ++j)
        idxs[i] += sparsity[i][j]*strides[j];
    }

    return parameter_(name,dims,idxs);
  }

  /**
   * The empty dims make a scalar parameter. A null index array means dense.
   */
  public Parameter parameter()
  { return parameter_("",new int[] {},(long [])null); }

  public Parameter parameter(int n1)
  { return parameter_("",new int[] {n1},(long [])null); }

  public Parameter parameter(int n1, int n2)
  { return parameter_("",new int[] {n1,n2},(long [])null); }

  public Parameter parameter(int n1, int n2, int n3)
  { return parameter_("",new int[] {n1,n2,n3},(long [])null); }

  public Parameter parameter(int [] dims)
  { return parameter_("",dims,(long [])null); }

  public Parameter parameter(int [] dims, long[] idxs)
  { return parameter_("",dims,idxs); }

  public Parameter parameter(int [] dims, int [][] sparsity)
  { return parameter_("",dims,sparsity); }

  public Parameter parameter(String name)
  { return parameter_(name,new int[] {},(long [])null); }

  public Parameter parameter(String name, int n1)
  { return parameter_(name,new int[] {n1},(long [])null); }

  public Parameter parameter(String name, int n1, int n2)
  { return parameter_(name,new int[] {n1,n2},(long [])null); }

  public Parameter parameter(String name, int n1, int n2, int n3)
  { return parameter_(name,new int[] {n1,n2,n3},(long [])null); }

  public Parameter parameter(String name, int [] dims)
  { return parameter_(name,dims,(long [])null); }

  public Parameter parameter(String name, int [] dims, long[] idxs)
  { return parameter_(name,dims,idxs); }

  public Parameter parameter(String name, int [] dims, int [][] sparsity)
  { return parameter_(name,dims,sparsity); }

  private void objective_(String name, ObjectiveSense sense, Expression expr)
  {
    task_putobjectivename(name);

    // The expression is compressed, has its code optimized and is made dense before evaluation.
    // pop_expr then exposes the result through res's arrays and base offsets.
    WorkStack res = new WorkStack();
    (new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)))).eval(res,new WorkStack(),xs);
    res.pop_expr();
    int [] m_shape    = res.i32;
    long[] m_nzidxs   = res.i64;
    double[] m_data   = res.f64;

    int        m_nd   = res.nd;
    int     m_nelem   = res.nelem;
    int       m_nnz   = res.nnz;
    boolean   m_hassp = res.hassp;
    int m_ncodeatom   = res.ncodeatom;
    int m_ptr_base        = res.ptr_base;
    int m_shape_base      = res.shape_base;
    int m_nidxs_base      = res.nidxs_base;
    int m_cof_base        = res.cof_base;
    int m_code_base       = res.code_base;
    int m_codeptr_base    = res.codeptr_base;
    int m_cconst_base     = res.cconst_base;

    /* Check shape */
    long n = 1l;
    int m_nd0 = m_nd;
    for(int i = 0 ; i < m_nd0 ; ++i) m_nd*=m_shape[i+m_shape_base];
    if (n != 1l)
      throw new LengthError("Invalid expression size for objective");

    // The objective must evaluate to exactly one element.
    if (m_nelem != 1)
        throw new LengthError("Invalid expression for objective");

    int barcof = 0;
    int lincof = 0;

    // A negative nonzero index refers to a PSD variable entry and a nonnegative one to a scalar
    // variable. Only these two counts size the arrays below.
    for(int i = 0 ; i < m_nnz ; ++i)
      if (m_nzidxs [m_nidxs_base+i] < 0)
        ++barcof;
      else if (m_nzidxs                 [m_nidxs_base+i] >= 0)
        ++lincof;

    /* Convert linear objective to sparse matrix format for task API */
    {
      int   []  nzidxs = new int[lincof];
      double[]  nzval  = new double[lincof];
      int p = 0;
      for(int i = 0 ; i < m_nnz ; ++i)
        if (m_nzidxs              [i+m_nidxs_base] >= 0)
        {
          nzidxs [p] = (int)m_nzidxs              [i+m_nidxs_base];
          nzval [p]  = m_data[m_cof_base+i];
          ++p;
        }

      task_putobjective(sense == ObjectiveSense.Maximize,nzidxs,nzval,0.0);
    }
    if (barcof > 0)
    {
      int [] varidx = new int[barcof];
      int [] nzi    = new int[barcof];
      int [] nzj    = new int[barcof];
      double[] nzval = new double[barcof];

      for(int i = 0 ; i < barcof ; ++i)
      {
        /* Negative indexes -(k+1) refer to PSD variable entry k */
        long p = -(m_nzidxs [m_nidxs_base+i]+1l);
        varidx[i] = natbarvar_idx[(int)p];
        nzi   [i] = natbarvar_i  [(int)p];
        nzj   [i] = natbarvar_j  [(int)p];

        // The coefficient matrix is symmetric, so an off-diagonal entry (i,j) also stands for
        // (j,i) and counts twice in the inner product. Halving keeps the total, so a coefficient 3
        // on X(1,0) is stored as 1.5.
        nzval [i] = (nzi[i] == nzj[i] ? 
                     m_data[m_cof_base+i] :
                     0.5*m_data [m_cof_base+i]);
      }

      task_putbarc(varidx,nzi,nzj,nzval);
    }

    // Without code atoms the objective has no parameterized part, so any stored parameterized
    // objective is cleared. A later parameter update then does not rewrite the objective from it.
    if (m_ncodeatom == 0)
    {
      natconmap_objcodenidx = null;
      natconmap_objcodeptr  = null;
      natconmap_objcode     = null;
      natconmap_objcconst   = null;
    }
    else
    {
      /* Store the parameterized part of the objective; entries that consist
       * of the single opcode 10 or 2 are not stored.
       */
      boolean psdok = true;
      // Two passes over the same entries. The first counts the kept entries and their total code
      // length to size the arrays. The second fills them, and it must apply exactly the same
      // filter or the arrays are mis-sized.
      int m_ncode = 0;
      int m_ccodecof = 0;
      int  m_ptr0 = m_ptr_base;
      for(int i = m_shape[m_ptr0] ; i < m_shape[m_ptr0+1] ; ++i)
        if (m_shape[m_codeptr_base+i+1]-m_shape[m_codeptr_base+i] != 1 ||
            (m_shape[m_code_base+m_shape[m_codeptr_base+i]] != 10 &&
             m_shape[m_code_base+m_shape[m_codeptr_base+i]] != 2))
        {
          ++m_ncode;
          m_ccodecof += (m_shape[m_codeptr_base+i+1]-m_shape[m_codeptr_base+i]);
        }

      if (m_ncode > 0)
      {
        long    [] m_codenidx  = new long[m_ncode];
        // CSR-style layout: the code of kept entry k is m_code[m_codeptr[k] .. m_codeptr[k+1]),
        // with its constants at the same positions in m_ccof.
        int     [] m_codeptr   = new int[m_ncode+1];
        int     [] m_code      = new int[m_ccodecof];
        double  [] m_ccof      = new double[m_ccodecof];

        // Reset the counters from the sizing pass so they now serve as write positions.
        m_ncode = 0 ;
        m_ccodecof = 0 ;
        m_codeptr   [0] = 0;
        for(int i = m_shape[m_ptr0] ; i < m_shape[m_ptr0+1] ; ++i) 
          if (m_shape[m_codeptr_base+i+1]-m_shape[m_codeptr_base+i] != 1 ||
              (m_shape[m_code_base+m_shape[m_codeptr_base+i]] != 10 &&
               m_shape[m_code_base+m_shape[m_codeptr_base+i]] != 2))
          {
            for(int j = m_shape[m_codeptr_base+i] ; j < m_shape[m_codeptr_base+i+1] ; ++j)
            {
              m_code    [m_ccodecof]   = m_shape[m_code_base+j];
              m_ccof    [m_ccodecof]   = m_data[m_cconst_base+j];
              ++m_ccodecof;
            }

            m_codeptr  [m_ncode+1]     = m_ccodecof;
            m_codenidx [m_ncode]       = m_nzidxs [m_nidxs_base+i];
            psdok                      = (m_nzidxs[m_nidxs_base+i] >= 0l);
            ++m_ncode;
          }

        natconmap_objcodenidx = m_codenidx;
        natconmap_objcodeptr  = m_codeptr;
        natconmap_objcode     = m_code;
        natconmap_objcconst   = m_ccof;
      }
      else
      {
        natconmap_objcodenidx = null;
        natconmap_objcodeptr  = null;
        natconmap_objcode     = null;
        natconmap_objcconst   = null;
      }

      if (!psdok)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    } /* End parameterized objective creation */
  }

  /**
   * Without a sense the objective is minimized.
   */
  public void objective(double coeff)
  { objective_("",ObjectiveSense.Minimize,Expr.constTerm(coeff)); }

  public void objective(ObjectiveSense sense, double coeff)
  { objective_("",sense,Expr.constTerm(coeff)); }

  public void objective(ObjectiveSense sense, Expression expr)
  { objective_("",sense,expr); }

  public void objective(String name, double coeff)
  { objective_(name,ObjectiveSense.Minimize,Expr.constTerm(coeff)); }

  public void objective(String name, ObjectiveSense sense, double coeff)
  { objective_(name,sense,Expr.constTerm(coeff)); }

  public void objective(String name, ObjectiveSense sense, Expression expr)
  { objective_(name,sense,expr); }

  public Constraint constraint(Expression expr, ConeDomain dom)
  { return constraint_("",expr,dom); }

  public Constraint constraint(String name, Expression expr, ConeDomain dom)
  { return constraint_(name,expr,dom); }

  public RangedConstraint constraint(Expression expr, RangeDomain dom)
  { return constraint_("",expr,dom); }

  public RangedConstraint constraint(String name, Expression expr, RangeDomain dom)
  { return constraint_(name,expr,dom); }

  public Constraint constraint(Expression expr, LinearDomain dom)
  { return constraint_("",expr,dom); }

  public Constraint constraint(String name, Expression expr, LinearDomain dom)
  { return constraint_(name,expr,dom); }

  public Constraint constraint(Expression expr, LinPSDDomain dom)
  { return constraint_("",expr,dom); }

  public Constraint constraint(String name, Expression expr, LinPSDDomain dom)
  { return constraint_(name,expr,dom); }

  public Constraint constraint(Expression expr, PSDDomain dom)
  { return constraint_("",expr,dom); }

  public Constraint constraint(String name, Expression expr, PSDDomain dom)
  { return constraint_(name,expr,dom); }

  public Variable variable(LinPSDDomain dom)
  { return variable_("",dom.shape,dom); }
  /**
   * Each of the dim rows holds the n*(n+1)/2 entries of one triangle of an n×n matrix, so n=3
   * gives 6 entries per row.
   */
  public Variable variable(int n, int dim, LinPSDDomain dom)
  { return variable_("",new int[] {dim,n*(n+1)/2},dom); }
  public Variable variable(int n, LinPSDDomain dom)
  { return variable_("",new int[] {n*(n+1)/2},dom); }
    
  public Variable variable(String name, LinPSDDomain dom)
  { return variable_(name,null,dom); }
  public Variable variable(String name, int n, int dim, LinPSDDomain dom)
  { return variable_(name,new int[] {dim,n*(n+1)/2},dom); }
  public Variable variable(String name, int n, LinPSDDomain dom)
  { return variable_(name,new int[] {n*(n+1)/2},dom); }
  public Variable variable(String name, int [] shape, LinPSDDomain dom)
  { return variable_(name,shape,dom); }


  public Variable variable(PSDDomain dom)
  { return variable_("",dom.shape,dom); }
  /**
   * dim stacked full n×n matrices.
   */
  public Variable variable(int n, int dim, PSDDomain dom)
  { return variable_("",new int[] {dim,n,n},dom); }
  public Variable variable(int n, PSDDomain dom)
  { return variable_("",new int[] {n,n},dom); }

  public Variable variable(String name, PSDDomain dom)
  { return variable_(name,null,dom); }
  public Variable variable(String name, int n, int dim, PSDDomain dom)
  { return variable_(name,new int[] {dim,n,n},dom); }
  public Variable variable(String name, int n, PSDDomain dom)
  { return variable_(name,new int[] {n,n},dom); }
  public Variable variable(String name, int [] shape, PSDDomain dom)
  { return variable_(name,shape,dom); }


  public Variable variable(ConeDomain dom)
  { return variable_("",null,dom); }
  public RangedVariable variable(RangeDomain dom)
  { return ranged_variable("",null,dom); }
  public Variable variable(LinearDomain dom)
  { return variable_("",null,dom); }
  public Variable variable(int [] shape, ConeDomain dom)
  { return variable_("",shape,dom); }
  public RangedVariable variable(int [] shape, RangeDomain dom)
  { return ranged_variable("",shape,dom); }
  public Variable variable(int [] shape, LinearDomain dom)
  { return variable_("",shape,dom); }
  public Variable variable(int [] shape)
  { return variable_("",shape,Domain.unbounded()); }
  public Variable variable(int n, ConeDomain dom)
  { return variable_("",new int[] {n},dom); }
  public RangedVariable variable(int n, RangeDomain dom)
  { return ranged_variable("",new int[] {n},dom); }
  public Variable variable(int n, LinearDomain dom)
  { return variable_("",new int[] {n},dom); }
  public Variable variable(int n)
  { return variable_("",new int[] {n},Domain.unbounded()); }
  public Variable variable()
  { return variable_("",new int[] {},Domain.unbounded()); }

  public Variable variable(String name, ConeDomain dom)
  { return variable_(name,null,dom); }
  public RangedVariable variable(String name, RangeDomain dom)
  { return ranged_variable(name,null,dom); }
  public Variable variable(String name, LinearDomain dom)
  { return variable_(name,null,dom); }
  public Variable variable(String name, int [] shape, ConeDomain dom)
  { return variable_(name,shape,dom); }
  public RangedVariable variable(String name, int [] shape, RangeDomain dom)
  { return ranged_variable(name,shape,dom); }
  public Variable variable(String name, int [] shape, LinearDomain dom)
  { return variable_(name,shape,dom); }
  public Variable variable(String name, int [] shape)
  { return variable_(name,shape,Domain.unbounded()); }
  public Variable variable(String name, int n, ConeDomain dom)
  { return variable_(name,new int[] {n},dom); }
  public RangedVariable variable(String name, int n, RangeDomain dom)
  { return ranged_variable(name,new int[] {n},dom); }
  public Variable variable(String name, int n, LinearDomain dom)
  { return variable_(name,new int[] {n},dom); }
  public Variable variable(String name, int n)
  { return variable_(name,new int[] {n},Domain.unbounded()); }
  public Variable variable(String name)
  { return variable_(name,new int[] {},Domain.unbounded()); }

  protected void removeConstraintBlock(int block)
  {
    int blocksize = natconmap.blocksize(block);
    int [] slice  = new int[blocksize];
    // Copy the block's slot indices before free releases the block.
    natconmap.get(block,slice,0);
    natconmap.free(block);

    for(int i = 0 ; i < blocksize ; ++i)
    {
      // A slot marked -1 no longer belongs to any constraint.
      natconmap_blockid[slice [i]] = -1;
      natconmap_slackidx[slice[i]] = 0l;
      natconmap_idx[slice [i]]   = -1;
      // A row with a nonempty code range reduces the parameterized count by that range's length.
      // Setting begin equal to end empties the range, so a second removal cannot subtract it
      // again.
      if (natconmap_coderowptrb[slice[i]] < natconmap_coderowptre[slice[i]])
      {
        natconmap_numparameterized -= (natconmap_coderowptre[slice[i]]-
                               natconmap_coderowptrb[slice[i]]);
        natconmap_coderowptrb[slice[i]] = natconmap_coderowptre[slice[i]];
      }
    }
      
    // The freed rows stay in the task with free bounds and no coefficients, so they constrain
    // nothing until the slots are reused.
    task_con_putboundlist_fr(slice);
    task_cleararowlist(slice);
  }

  protected void removeVariableBlock(long block)
  {
    // Any parameterized constraint row blocks variable removal, whichever block is removed.
    if (natconmap_numparameterized > 0)
      throw new DeletionError("Cannot remove variables in parameterized model");

    // Negative block ids denote PSD variables.
    if (block < 0)
      throw new DeletionError("PSD variables cannot be removed");

    int ublock = (int)block;

    int blocksize = natvarmap.blocksize(ublock);
    int [] slice  = new int[blocksize];
    natvarmap.get(ublock,slice,0);
    natvarmap.free(ublock);
    /* Types above 5 hold a cone block index offset by 6 */
    if (natvarmap_type[ublock] > 5)
    {
      int coneidx = natvarmap_type[ublock]-6;
      int [] cones = new int[natconemap.blocksize(coneidx)];
      natconemap.get(coneidx,cones,0);
      natconemap.free(coneidx);
      // A cone dimension of 0 marks the cone block as unused.
      natconemap_dim[coneidx] = 0;
      task_clear_cones(cones);
    }
    // Type 0 removes the cone link, so a reused block id does not inherit it.
    natvarmap_type[ublock] = 0;

    for(int i = 0 ; i < blocksize ; ++i)
    {
      natvarmap_blockid[slice [i]] = -1;
      natvarmap_idx   [slice [i]]  = -1;
    }

    // As with constraints, the freed columns remain in the task, with free bounds and empty
    // columns.
    task_var_putboundlist_fr(slice);
    task_clearacollist(slice);
  }

  private RangedVariable ranged_variable(String name, int [] shape, RangeDomain dom)
  {
    // Only nonempty names are checked for duplicates, and only those are registered at the end.
    if (name.length() > 0)
      if (hasVariable(name))
        throw new NameError(new Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());

    // The shape defaults to the domain's shape. When both are null the variable is a scalar, with
    // shape {}.
    if (shape == null) shape = dom.shape;

    if (dom.shape != null)
    {
      if (!Set.match(dom.shape,shape))
          throw new DimensionError("Mismatching shape and domain");
    }
    
    if (shape == null) shape = new int[] {};
    int ndim = shape.length;

    /* Compute standard stride */
    int [] strides = new int[ndim];
    // Row-major strides: shape {2,3} gives {3,1}.
    if (ndim > 0)              strides[ndim-1 ]  = 1;
    for(int i = 1 ; i < ndim ; ++i) strides[ndim-i-1] = strides[ndim-i]*shape[ndim-i];

    /* Compute number of elements */
    int n = 1;
    // An empty shape gives n = 1, a single scalar element.
    for(int i = 0 ; i < shape.length ; ++i) n *= shape[i];

    /* Get sparsity pattern */
    long  [] sp     = null;
    if (sp != null)
    {
      if (dom.sparsity[0].length != shape.length)
        throw new SparseFormatError("Sparsity pattern is not correct");

      sp     = new long[dom.sparsity.length];
      for(int nz = 0 ; nz < dom.sparsity.length ; ++nz)
      {
        for(int d = 0 ; d < dom.sparsity[0].length ; ++d)
          if (dom.sparsity[nz][d] < 0 || dom.sparsity[nz][d] >= shape[d])
            throw new SparseFormatError("Sparsity pattern is not correct");

        long i = 0l;
        for(int d = 0 ; d < dom.sparsity[0].length ; ++d)
          i += (strides[d]*dom.sparsity[nz][d]);
        sp[nz] = i;
      }
    }
    
    int numnz = ((sp==null) ? n : sp.length);
    /* Get bounds */
    double [] lb = dom.lb;
    double [] ub = dom.ub;

    // A scalable domain holds one lower and one upper bound, which are repeated for every element.
    if (dom.scalable)
    {
      double dv =dom.lb[0];
      lb = new double[numnz > 0 ? numnz : 0];
      for(int i = 0 ; i < numnz ; ++i) lb[i] = dv;

      dv = dom.ub[0];
      ub = new double[numnz > 0 ? numnz : 0];
      for(int i = 0 ; i < numnz ; ++i) ub[i] = dv; 
    }

    /* Allocate index slots and set up id map */
    int varid        = natvarmap_alloc(numnz);
    int [] namedElm  = new int[natvarmap.blocksize(varid)];
    natvarmap.get(varid,namedElm,0);

    // Only the first numnz slots are used. Each maps back to its owning block id.
    for(int i = 0 ; i < numnz ; ++i)
      natvarmap_idx[namedElm[i]] = varid;

    /* Update native model */
    task_var_putboundlist_ra(namedElm,lb,ub);
    // Bounds are already in the task when the variable object is created.
    RangedVariable v = new RangedVariable(this,name,varid,shape,sp,namedElm);
    // A cardinal domain makes every element of the block integer.
    if (dom.cardinal_flag) task_var_putintlist(namedElm);
    // vars is indexed by block id, matching natvarmap_idx.
    vars[varid] = v;
    if (name.length() > 0) var_map.setItem(name,varid);
    return v;
  }
}

/*
 * Builds optimization models on top of a native task owned by BaseModel. Model keeps index maps
 * from its high-level variables, constraints, cones and semidefinite blocks to native columns,
 * rows, cones and bar variables. Every creator follows the same path. It evaluates the expression
 * onto the shared work stacks (rs, ws, xs), reserves slots through natvarmap_alloc,
 * natconmap_alloc, natconemap_alloc or natbarvarmap_alloc, which grow the mirror arrays and append
 * to the task, and then pushes coefficients and bounds. Coefficients that depend on parameters are
 * also stored as small postfix programs per non-zero and re-evaluated by flush_parameters, which
 * solve and writeTask call before handing the task over. Solutions are read through get_sol_cache,
 * and user start values buffered in initsol_xx are merged into the task by flushSolutions before
 * each solve.
 */
package privelix.fusion;

import java.io.Writer;
import java.util.Arrays;
import privelix.DataCallback;
import privelix.Progress;
import privelix.Task;
import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

/* ---------------------------------------------------------------------

NATIVE TASK MAPPING:

Variables, constraints and cones are allocated in the native task through
linked blocks. Each block has an ID, and the maps below translate block
items to native task indexes.

List of arrays:

  natvarmap_blockid: ID of the linked block from which an item is allocated.
  natvarmap_idx:     Native task index.
  natvarmap_type:    Type of each variable block.

--------------------------------------------------------------------*/

/**
* Class Model defines "empty" models, to which new variables and
* constraints can be added. A model that contains variables and
* constraints can be optimized by submitting the model to a solver
* configured via parameters. After the optimization is completed,
* a solution can retrieved.
*
* Models maintain an internal task.
*/
/** <P>A model object serves as container to keep track of the problem data, its parameters
    and its solutions.</P>
 */
/**
 * A Model expresses a mathematical optimization problem, built from
 * variables, constraints, expressions, parameters and domains.
 */
/** Represents a conic optimization problem.
*/
public class Model extends BaseModel {  

    /**
     * Copy constructor used by clone(). Every index array is cloned and every LinkedBlocks is
     * copied, so the maps of the two models can change independently afterwards. Each variable,
     * constraint and parameter object is re-created with clone(this), so the copies refer to the
     * new model rather than to m. Base state comes from the BaseModel(m) constructor.
     */
    private Model(Model m) {
        super(m);
        
        model_name = m.model_name;
        acceptable_sol = m.acceptable_sol;
        solutionptr = m.solutionptr;
        
        // The three natvarmap arrays are parallel and indexed by native column, so all three are
        // cloned together with the block structure copied on the next line.
        natvarmap_blockid = m.natvarmap_blockid.clone();
        natvarmap_idx = m.natvarmap_idx.clone();
        natvarmap_type = m.natvarmap_type.clone();
        natvarmap = new LinkedBlocks(m.natvarmap);
        // Null slots are copied as null. They mark block ids that were freed, or that never
        // received an object, such as the slack blocks of conic constraints.
        vars = new ModelVariable[m.vars.length];
        for (int i = 0; i < m.vars.length; ++i)
            vars[i] = m.vars[i] != null ? m.vars[i].clone(this) : null;
        
        natconemap = new LinkedBlocks(m.natconemap);
        natconemap_dim = m.natconemap_dim.clone();
        
        natbarvar_numbarvarelm = m.natbarvar_numbarvarelm;
        natbarvar_ptr = m.natbarvar_ptr.clone();
        natbarvar_i = m.natbarvar_i.clone();
        natbarvar_j = m.natbarvar_j.clone();
        natbarvar_idx = m.natbarvar_idx.clone();
        natbarvarmap_nblock = m.natbarvarmap_nblock;
        natbarvar_dim = m.natbarvar_dim.clone();
        natbarvarmap_num = m.natbarvarmap_num.clone();
        natbarvarmap_ptr = m.natbarvarmap_ptr.clone();
        barvars = new ModelVariable[m.barvars.length];
        for (int i = 0; i < m.barvars.length; ++i)
            barvars[i] = m.barvars[i] != null ? m.barvars[i].clone(this) : null;
        var_map = m.var_map.clone();
        
        natconmap_blockid = m.natconmap_blockid.clone();
        natconmap_slackidx = m.natconmap_slackidx.clone();
        natconmap_idx = m.natconmap_idx.clone();
        natconmap_type = m.natconmap_type.clone();
        natconmap = new LinkedBlocks(m.natconmap);
        cons = new ModelConstraint[m.cons.length];
        for (int i = 0; i < m.cons.length; ++i)
            cons[i] = m.cons[i] != null ? m.cons[i].clone(this) : null;
        con_map = m.con_map.clone();
        
        numparameter = m.numparameter;
        // parameters stays null until the first named parameter is created, so the copy keeps that
        // state instead of allocating an empty table.
        if ( m.parameters == null )
            parameters = null;
        else {
            parameters = new Parameter[m.parameters.length];
            for (int i = 0; i < m.parameters.length; ++i)
                parameters[i] = m.parameters[i] != null ? m.parameters[i].clone(this) : null;
        }
        par_map = m.par_map.clone();
        param_num = m.param_num;
        // param_value is null until a parameter is created. Otherwise its cells are copied so
        // parameter values set on the copy do not leak back into m.
        param_value = ( m.param_value != null ) ? m.param_value.clone() : null;
       
        natconmap_codenztop = m.natconmap_codenztop;
        natconmap_codeatomtop = m.natconmap_codeatomtop;
        natconmap_numparameterized = m.natconmap_numparameterized;
        
        natconmap_coderowptrb = m.natconmap_coderowptrb.clone();
        natconmap_coderowptre = m.natconmap_coderowptre.clone();
        natconmap_codenidx = m.natconmap_codenidx.clone();
        natconmap_codeptr = m.natconmap_codeptr.clone();
        natconmap_code = m.natconmap_code.clone();
        natconmap_cconst = m.natconmap_cconst.clone();
        // The four objective code arrays are either all null (no parameterized objective) or all
        // set, so each is cloned only when present.
        natconmap_objcodenidx = ( m.natconmap_objcodenidx != null ) ? m.natconmap_objcodenidx.clone() : null;
        natconmap_objcodeptr = ( m.natconmap_objcodeptr != null ) ? m.natconmap_objcodeptr.clone() : null;
        natconmap_objcode = ( m.natconmap_objcode != null ) ? m.natconmap_objcode.clone() : null;
        natconmap_objcconst = ( m.natconmap_objcconst != null ) ? m.natconmap_objcconst.clone() : null;
        
        // Buffered start values are not carried over; the copy begins with no user-supplied
        // initial solution.
        initsol_xx = null;
        initsol_xx_flag = null;
        bfixidx = m.bfixidx;
        
        // The work stacks are scratch space for expression evaluation and hold nothing between
        // calls, so fresh ones are created instead of sharing m's.
        rs = new WorkStack();
        ws = new WorkStack();
        xs = new WorkStack();
    }

    /**
     * Delegates with an empty model name.
     */
    public Model() { this(""); }
    /**
     * Creates an empty model. Index arrays start with capacity 1024 and grow on demand in the
     * *_alloc helpers. Parameter and objective-code storage starts empty or null. One fixed column
     * is created before the constructor returns.
     */
    public Model(String name) {
        super(name, "");
    
        /* Initialize */
        model_name = name;
        // With Optimal as the accepted status, solution accessors throw SolutionError unless the
        // chosen solution reports an optimal status.
        acceptable_sol = AccSolutionStatus.Optimal;
        // Default is resolved at access time by get_sol_cache: integer, then basic, then interior,
        // whichever is present first.
        solutionptr    = SolutionType.Default;

        /* variables */
        natvarmap         = new LinkedBlocks();
        // Initial capacity only. natvarmap_alloc grows these to the linked-block capacity, and new
        // natvarmap_idx entries are set to -1.
        natvarmap_blockid = new int[1024];
        natvarmap_idx     = new int[1024];
        natvarmap_type    = new int[1024];
        vars              = new ModelVariable[1024];
        
        /* cones */
        natconemap = new LinkedBlocks();
        // Sized per cone block by natconemap_alloc, which resizes it to the block count on every
        // call.
        natconemap_dim = new int[0];

        /* bar variables */
        barvars = new ModelVariable[0];
        natbarvar_ptr     = new long[0];
        natbarvar_numbarvarelm = 0;
        natbarvar_i       = new int[0];
        natbarvar_j       = new int[0];
        natbarvar_idx     = new int[0];
        natbarvarmap_nblock  = 0;
        natbarvar_dim     = new int[0];
        natbarvarmap_num  = new int[0];
        // Holds one more entry than the number of bar blocks: block b spans native bar variables
        // ptr[b] up to ptr[b+1]. The leading 0 starts the first block at native bar variable 0.
        natbarvarmap_ptr  = new int[]{0};
        barvars = new ModelVariable[0];

        /* variable names */
        var_map = new StringIntMap();

        /* initial solution */
        initsol_xx = null;
        initsol_xx_flag = null;

        /* constraints */
        natconmap         = new LinkedBlocks();
        natconmap_blockid = new int[1024];
        // Each entry encodes the slack of a row: 0 for none, column+1 for a linear slack column,
        // and -(element)-1 for a semidefinite element (see getConstraintDuals).
        natconmap_slackidx = new long[1024];
        natconmap_idx     = new int[1024];
        natconmap_type    = new int[1024];
        // For each native row, coderowptrb and coderowptre bound the row's range in
        // natconmap_codenidx and natconmap_codeptr. An empty range means the row has no
        // parameterized coefficients.
        natconmap_coderowptrb = new int[1024];
        natconmap_coderowptre = new int[1024];
        cons = new ModelConstraint[1024];

        /* constraint names */
        con_map = new StringIntMap();

        /* parameters */
        numparameter = 0;
        // Only named parameters enter this table. It is allocated lazily in parameter_unchecked.
        parameters = null;
        par_map = new StringIntMap();
        param_num = 0;
        param_value = null;
        
        /* parameterized stuff */
        natconmap_numparameterized = 0;
        natconmap_codeatomtop      = 0;
        natconmap_codenztop        = 0;
        // natconmap_codenidx and natconmap_codeptr are indexed by stored non-zero, and
        // natconmap_code and natconmap_cconst by atom. natconmap_codealloc at least doubles them
        // when they run out.
        natconmap_codenidx = new long[1024];
        natconmap_codeptr  = new int[1024];
        natconmap_code = new int[1024];
        natconmap_cconst = new double[1024];
        
        /* parameterized objective */
        natconmap_objcodenidx = null;
        natconmap_objcodeptr  = null;
        natconmap_objcode     = null;
        natconmap_objcconst   = null;
    
        /* Create the 'one' variable which is used to implement constant
           terms in expressions */
    
        bfixidx = natvarmap_alloc(1);
        task_var_putboundlist_fx(new int[]{bfixidx},new double[]{1.0});
        task_var_name(bfixidx, "1.0");
    
        // rs, ws and xs are created last, after all index storage exists.
        rs = new WorkStack();
        ws = new WorkStack();
        xs = new WorkStack();
    }
    
    /**
     * Shared evaluation stacks. The first stack passed to eval receives the result: rs in the
     * constraint creators, ws in update. xs is further scratch that evaluate_parameterized also
     * borrows, and creators clear it after pushing rows.
     */
    private WorkStack xs, ws, rs;
    
  /**
   * Maps constraint names to constraint block ids, the same ids that index cons.
   */
  private StringIntMap con_map;
  /**
   * Indexed by constraint block id. natconmap_alloc grows it to the block count, and freed or
   * object-less blocks hold null.
   */
  private ModelConstraint [] cons;
  /* Parameterized stuff */
  
  private double [] natconmap_objcconst;
  private int    [] natconmap_objcode, natconmap_objcodeptr;
  private long   [] natconmap_objcodenidx;
  
  /**
   * Atom storage for all parameterized rows. natconmap_code holds opcodes and natconmap_cconst the
   * constant or parameter cell index that goes with each opcode.
   */
  private double  [] natconmap_cconst;
  private int     [] natconmap_code, natconmap_codeptr;
  private long    [] natconmap_codenidx;
 
  /**
   * The two tops are the next free non-zero and atom positions; ranges left behind by updated or
   * removed rows are not reused. natconmap_numparameterized must equal the summed length of all
   * row code ranges, because flush_parameters sizes its arrays with it.
   */
  private int        natconmap_codeatomtop, natconmap_codenztop, natconmap_numparameterized;

  /**
   * Flat storage for every parameter cell of this model. Only the first param_num entries are in
   * use, and each Parameter owns a consecutive run of them.
   */
  private double [] param_value;
  private int    param_num;
  
  private StringIntMap  par_map;
  /**
   * Counts named parameters only, that is, the used prefix of parameters.
   */
  private int       numparameter;
  private Parameter [] parameters;
  /**
   * Per constraint block: 1 free, 2 lower bound, 3 upper bound, 4 ranged, 5 fixed, varidx+6 for a
   * conic constraint's slack block, and -(bar block+1) for semidefinite constraints. natconmap_idx
   * is per native row and holds either the owning block id or the row's position, depending on the
   * creator.
   */
  private int       [] natconmap_type, natconmap_idx;
  private long      [] natconmap_slackidx;
  private int       [] natconmap_blockid;
  private LinkedBlocks natconmap;
  private int   [] natconmap_coderowptrb, natconmap_coderowptre;
  
  /* Initial solution */
  private boolean [] initsol_xx_flag;
  private double  [] initsol_xx;
  
  /* Variables */
  private StringIntMap var_map;
  /**
   * Indexed by bar block id. Its length is kept equal to natbarvarmap_num's capacity in
   * natbarvarmap_alloc.
   */
  private ModelVariable [] barvars;
  /**
   * natbarvarmap_ptr[b] is the first native bar variable of block b, and natbarvarmap_num[b] is
   * how many the block holds.
   */
  private int    [] natbarvarmap_ptr, natbarvarmap_num;
  private int        natbarvarmap_nblock;
  /**
   * Matrix dimension of each native bar variable, indexed by native bar variable.
   */
  private int    [] natbarvar_dim;
  /**
   * natbarvar_ptr[k] is the start of bar variable k's lower-triangle elements in the flat element
   * arrays, and natbarvar_ptr[k+1] is its end.
   */
  private long   [] natbarvar_ptr;
  private int        natbarvar_numbarvarelm;
  /**
   * Per flat element: natbarvar_idx is the owning native bar variable, natbarvar_i the row and
   * natbarvar_j the column, with i >= j. Negative expression indices -(e+1) index these arrays at
   * e.
   */
  private int    [] natbarvar_j, natbarvar_i, natbarvar_idx;
  
  /**
   * Per variable block: 1 free, 2 lower bound, 3 upper bound, 5 fixed, coneid+6 for conic
   * variables. 0 marks a removed block.
   */
  private int    [] natvarmap_type;
  
  /**
   * Cone size of each cone block; removeVariableBlock sets it to 0 when the block is freed.
   */
  private int    [] natconemap_dim;
  private LinkedBlocks natconemap;
  
  /**
   * Indexed by variable block id. The constructor sizes it to 1024, and natvarmap_alloc grows it
   * to the block count.
   */
  private ModelVariable [] vars;
  
  /**
   * Native column fixed at 1.0 by the constructor.
   */
  private int bfixidx;
  
  // Native index
  private int    [] natvarmap_idx, natvarmap_blockid;
  /**
   * Linked-block allocator for native columns; handles it returns are the block ids used
   * throughout.
   */
  private LinkedBlocks natvarmap;
    
    /* internal status */
    
    private SolutionType solutionptr;
    
    /* Options */
    
    private AccSolutionStatus acceptable_sol;
    
    /* misc */
    
    private String model_name;
    
    /**
     * Static pass-through to the environment setting in BaseModel; it does not touch any model.
     */
    public static void putlicensewait(boolean w)
    {
        BaseModel.env_putlicensewait(w);
    }
    
    public static void putlicensepath(String lp)
    {
      BaseModel.env_putlicensepath(lp);
    }

    /**
     * Returns b unchanged and appends nothing.
     */
    protected privelix.fusion.Utils.StringBuffer formstConstr(privelix.fusion.Utils.StringBuffer b,int[] x,int[] y) { return b ; }
    /**
     * The three name hooks below forward straight to the task formatting routines.
     */
    protected void connames(int[] sub,String name,int[] shape,long[] sp) { task_format_con_names(sub,name,shape,sp); }
    protected void varnames(int[] sub,String name,int[] shape,long[] sp) { task_format_var_names(sub,name,shape,sp); }
    protected void varname(int j,String name){ task_var_name(j,name); }
    
    /**
     * Writes the native bar variable indices of block var_id into ix as the run ptr, ptr+1, and so
     * on. ix must hold at least num entries. Example: ptr 3 and num 2 give ix {3,4}.
     */
    private void natbarvarmap_get(int var_id, int [] ix)
    {
      int ptr = natbarvarmap_ptr[var_id];
      int num = natbarvarmap_num[var_id];
    
      for(int i = 0; i < num; ++i ) ix[i] = ptr+i;
    }
    
    /**
     * Writes the flat element positions of every matrix in block var_id. All matrices of a block
     * share one dimension, which natbarvarmap_alloc guarantees, and their elements are contiguous,
     * so one run from natbarvar_ptr[ptr] covers them. Example: num 2 and dim 3 give 2*6 = 12
     * consecutive positions.
     */
    private void natbarvar_get(int var_id, long [] ix)
    {
      int  ptr  = natbarvarmap_ptr[var_id];
      int  num  = natbarvarmap_num[var_id];
      int  dim  = natbarvar_dim[natbarvarmap_ptr[var_id]];
      int  nelm = num*dim*(dim+1)/2;
      long n    = natbarvar_ptr[ptr];
        
      for(int i = 0; i < nelm; ++i) ix[i] = n+i;
    }

    /**
     * Creates a block of num bar variables of size dim x dim and returns its block id. It grows
     * the element map, block map and dimension arrays, appends the bar variables to the task, and
     * records for each lower-triangle element its owner, row and column.
     */
    private int natbarvarmap_alloc(int num,int dim)
    {
      // Allocate nonlinear terms map
      int numelm, tmpidx;
      // Read before task_append_barvar, so it is the native index of the first new bar variable.
      // Further down natbarvarmap_ptr[nblock] serves the same role, so the two must agree.
      int task_numbarvar  =  task_numbarvar();
      {
        int maxnumbarvar =     natbarvar_idx.length;
        // Elements needed for the new block. Example: num 2 and dim 3 give 2*(3*4/2) = 12.
        numelm = num*(dim*(dim+1)/2);
        if ( natbarvar_numbarvarelm+numelm >= maxnumbarvar )
        {
          // Grows by at least the current capacity, which at least doubles the arrays. Example:
          // capacity 100 and 12 new elements give 200.
          if(numelm < maxnumbarvar) numelm = maxnumbarvar;
          natbarvar_idx  = CommonTools.resize(natbarvar_idx,maxnumbarvar+numelm);
          natbarvar_i    = CommonTools.resize(natbarvar_i,maxnumbarvar+numelm);
          natbarvar_j    = CommonTools.resize(natbarvar_j,maxnumbarvar+numelm);
        }
        
        // The +1 leaves room for natbarvarmap_ptr[nblock+1], written below. Growth doubles,
        // starting at 32.
        if( natbarvarmap_nblock+1 >= natbarvarmap_num.length ) {
            int m = natbarvarmap_num.length > 0 ? natbarvarmap_num.length * 2 : 32;
            natbarvarmap_num = CommonTools.resize(natbarvarmap_num,m);
            natbarvarmap_ptr = CommonTools.resize(natbarvarmap_ptr,m+1);
            {
                // barvars grows with natbarvarmap_num so every new block id has a slot.
                ModelVariable[] tmpbarvars = new ModelVariable[m]; 
                for(int i = 0; i < barvars.length; ++i ) 
                    tmpbarvars[i] = barvars[i];
                barvars = tmpbarvars;
            }
        }
        
        // Grows to double the size, or to the exact need if doubling is not enough.
        if ( task_numbarvar+num > natbarvar_dim.length )
        {
          int newsize = ( task_numbarvar+num < 2*natbarvar_dim.length ) ?
                        2*natbarvar_dim.length : task_numbarvar+num;
          natbarvar_dim  = CommonTools.resize(natbarvar_dim,newsize);
        }
        
        // Needs one entry past the last bar variable, because entry k+1 marks the end of bar
        // variable k.
        if ( task_numbarvar+num >= natbarvar_ptr.length )
        {
          int np = (num > natbarvar_ptr.length) ?
                    num : natbarvar_ptr.length;
          natbarvar_ptr  = CommonTools.resize(natbarvar_ptr,natbarvar_ptr.length + np + 1
          );
        }
        
        // Initialize
        for(int i = 0; i < num; ++i )
          natbarvar_dim[task_numbarvar+i] = dim;
        // Records the block's size and the end of its native bar variable range, which is also the
        // start of the next block.
        natbarvarmap_num[natbarvarmap_nblock] = num;
        natbarvarmap_ptr[natbarvarmap_nblock+1] = natbarvarmap_ptr[natbarvarmap_nblock]+num;
      }
      // Allocate slack variables
      task_append_barvar(dim,num);
      // First native bar variable of this block.
      tmpidx = natbarvarmap_ptr[natbarvarmap_nblock];
      // Lower-triangle elements per matrix. Example: dim 3 gives 6.
      int numtmpelm = dim*(dim+1)/2;
      {
        // Walks the lower triangle column by column (j is the column, k >= j the row). Element
        // number e of matrix h sits at i + h*numtmpelm, so the matrices' element runs are
        // contiguous. Example: dim 2 gives (0,0), (1,0), (1,1).
        long i = natbarvar_ptr[task_numbarvar];
        for(int j = 0; j < dim; ++j )
          for(int k = j; k < dim; ++k) {
            for(int h = 0; h < num; ++h) {
              natbarvar_idx[(int)(i+h*numtmpelm)] = tmpidx+h;
              natbarvar_i  [(int)(i+h*numtmpelm)] = k;
              natbarvar_j  [(int)(i+h*numtmpelm)] = j;
            }
            ++i;
          }
        
        // Chains the element starts, so each matrix begins where the previous one ends.
        for(int h = 0; h < num; ++h)
          natbarvar_ptr[tmpidx+h+1] = natbarvar_ptr[tmpidx+h] + numtmpelm;
      }
    
      // Commits the block only after the maps are filled and returns its id.
      natbarvarmap_nblock = natbarvarmap_nblock + 1;
      natbarvar_numbarvarelm += num*numtmpelm;
      return natbarvarmap_nblock-1;
    }

    /**
     * Reserves num native columns as a new block and returns the block handle. The per-column
     * mirrors grow to the allocator capacity and the per-block arrays to the block count, and task
     * columns are appended only when the block reaches past the current column count.
     */
    private int natvarmap_alloc(int num)    
    {
      int handle = natvarmap.alloc(num);
      // One past the highest native index in the block, which is the column count the task must
      // have.
      int maxidx = natvarmap.maxidx(handle)+1;
      int cap    = natvarmap.capacity();
      int numblock  = natvarmap.numblocks();
      
      // Per-column mirrors follow the allocator capacity. New natvarmap_idx entries are set to -1
      // so nativeVarToStr rejects them.
      if( natvarmap_idx.length < cap )
      {
        int len = natvarmap_idx.length;                    
        
        natvarmap_idx     = CommonTools.resize(natvarmap_idx, cap);
        for (int i=len; i < cap; ++i) // make sure it is not a valid index
            natvarmap_idx[i] = -1;
        
        natvarmap_blockid = CommonTools.resize(natvarmap_blockid, cap);
      }

      // Per-block arrays grow only when the block count exceeds them, and new vars slots start as
      // null.
      if( vars.length < numblock )
      {
        // Resize stuff
        natvarmap_type    = CommonTools.resize(natvarmap_type, numblock);
        
        {
            ModelVariable[] tmpvars = new ModelVariable[numblock];                    
            for(int i = 0; i < vars.length; ++i) 
                tmpvars[i] = vars[i];
            for(int i = vars.length; i < tmpvars.length; ++i) 
                tmpvars[i]= null;

            vars = tmpvars;
        }
      } 
      // Blocks placed in slots freed earlier need no new columns; only growth past task_numvar
      // appends.
      if( this.task_numvar() < maxidx )
        task_append_var(maxidx - this.task_numvar());

      return handle;
    }
    
    /**
     * Reserves nz stored non-zeros and num atoms at the current tops, then advances the tops.
     * Callers must read natconmap_codenztop and natconmap_codeatomtop before calling to learn
     * where their reserved range starts.
     */
    private void natconmap_codealloc(int nz,int num)
    {
      int new_nz  = nz  + natconmap_codenztop;
      int new_num = num + natconmap_codeatomtop;
      
      // Allocate columns
      if( new_nz+1 > natconmap_codeptr.length || new_nz > natconmap_codenidx.length ) {
        // Grows to at least double. Example: length 1024 and a need of 1030 give 2048.
        if( new_nz < 2*natconmap_codenidx.length )
          new_nz = 2*natconmap_codenidx.length;
                    
        long[] tmplong = natconmap_codenidx; natconmap_codenidx = new long[new_nz];
        int  [] tmpint = natconmap_codeptr;  natconmap_codeptr  = new int[new_nz+1];
        
        Tools.arraycopy(tmplong,0,natconmap_codenidx,0,tmplong.length);
        Tools.arraycopy(tmpint,0,natconmap_codeptr,0,tmpint.length);
      }

      // Allocate atoms
      if( new_num+1 > natconmap_cconst.length || new_num > natconmap_code.length ) {
        // Same doubling rule for atoms; natconmap_cconst gets one spare slot, like the pointer
        // array.
        if( new_num < 2*natconmap_code.length )
          new_num = 2*natconmap_code.length;
        
        int  [] tmpint  = natconmap_code;   natconmap_code   = new int[new_num];
        double[] tmpdbl = natconmap_cconst; natconmap_cconst = new double[new_num+1];
        
        Tools.arraycopy(tmpint,0,natconmap_code,0,tmpint.length);
        Tools.arraycopy(tmpdbl,0,natconmap_cconst,0,tmpdbl.length);

      }
      
      // The reserved ranges are [old top, old top+nz) and [old top, old top+num).
      natconmap_codenztop += nz;
      natconmap_codeatomtop += num;
    }
    
    /**
     * Row counterpart of natvarmap_alloc. It reserves num native rows as a block, grows the
     * per-row mirrors (including code row pointers) to the allocator capacity and the per-block
     * arrays to the block count, and appends task rows when needed.
     */
    private int natconmap_alloc(int num)
    {
      int cid = natconmap.alloc(num);
      int maxidx = natconmap.maxidx(cid)+1;
      int cap = natconmap.capacity();
      int block = natconmap.numblocks();

      if( natconmap_idx.length < cap ) 
      {
        int len = natconmap_idx.length;                    
        
        natconmap_idx     = CommonTools.resize(natconmap_idx, cap);
        natconmap_slackidx = CommonTools.resize(natconmap_slackidx, cap);
        // New natconmap_idx entries are set to -1 so unused rows are recognisable.
        for (int i=len; i < cap; ++i) // make sure it is not a valid index
            natconmap_idx[i] = -1;

        natconmap_blockid = CommonTools.resize(natconmap_blockid, cap);
        
        // Row code pointers grow with the rows. New entries are 0/0, an empty range.
        natconmap_coderowptrb = CommonTools.resize(natconmap_coderowptrb, cap);
        natconmap_coderowptre = CommonTools.resize(natconmap_coderowptre, cap);
      }

      if( cons.length < block )
      {
        // Resize stuff
        natconmap_type = CommonTools.resize(natconmap_type, block);
        
        {
            ModelConstraint[] tmpcon = new ModelConstraint[block];                    
            for(int i = 0; i < cons.length; ++i) 
                tmpcon[i] = cons[i];
            for(int i = cons.length; i < block; ++i)
                tmpcon[i]= null;
            cons = tmpcon;
        }
      }

      // Appends only the rows beyond the current count; reused slots are already in the task.
      if ( maxidx > task_numcon() )
        task_append_con(maxidx - task_numcon());

      return cid;
    }

    /**
     * Reserves num native cones as a block, appends zero cones to the task up to the highest
     * index, and returns the handle.
     */
    private int natconemap_alloc(int num)
    {
      int handle = natconemap.alloc(num);
      int maxidx = natconemap.maxidx(handle)+1;
    
      if( maxidx > task_numcone() )
        task_append_zerocones(maxidx-task_numcone());
      
      // Resized to exactly the block count each call, so the new block's slot exists before the
      // caller writes its dimension.
      natconemap_dim = CommonTools.resize(natconemap_dim,natconemap.numblocks());
      return handle;
    }
    
    /**
     * Passes only strictly positive indices to the task. Zero and negative (semidefinite) entries
     * are dropped. Example: {3,-1,0,5} gives {3,5}.
     */
    protected void make_continuous(long[] i) {
        int num = 0;
        for (int j=0; j<i.length; j++)
          if (i[j] > 0) num++;
        
        int[] b = new int[num];
        num = 0;
        for (int z=0; z<i.length; z++)
          if (i[z] > 0) { b[num] = (int)i[z]; num++; }
    
        task_var_putcontlist(b);
    }
    
    /**
     * Same filtering as make_continuous: only indices > 0 are marked integer.
     */
    protected void make_integer(long[] i) {
        int num = 0;
        for (int j=0; j<i.length; j++)
          if (i[j] > 0) num++;
        
        int[] b = new int[num];
        num = 0;
        for (int z=0; z<i.length; z++)
          if (i[z] > 0) { b[num] = (int)i[z]; num++; }
    
        task_var_putintlist(b);
    }












  public static void putlicensecode(int[] code)   { env_putlicensecode(code); }



  /**
   * Drops every object reference held in the block tables before BaseModel releases its own
   * resources.
   */
  @Override
  public void dispose()
  {
    for(int i = 0; i < vars.length; ++i)
      vars[i] = null;
    for(int i = 0; i < cons.length; ++i)
      cons[i] = null;
    for(int i = 0; i < barvars.length; ++i)
      barvars[i] = null;
    if(parameters != null)
      for(int i = 0; i < parameters.length; ++i)
        parameters[i] = null;
    super.dispose();
  }



  /**
   * Appends the name of the element behind native column idx. The owning variable comes from
   * natvarmap_blockid and the element position from natvarmap_idx. Out-of-range indices and slots
   * marked -1 raise IndexError.
   */
  protected void nativeVarToStr(int idx, privelix.fusion.Utils.StringBuffer sb)
  {
      if(idx < 0 || idx >= natvarmap_idx.length || natvarmap_idx[idx] < 0)
          throw new IndexError("Native variable index is invalid");

      vars[natvarmap_blockid[idx]].elementName(natvarmap_idx[idx],sb);
  }




  /**
   * Return reference to the underlying PRIVELIX task object.
   */
  public Task         getTask()                       { return task_get();                  }
  /**
   * Fills duals[offs+i] for each native row csub[i]. All five solution arrays are fetched up
   * front, so a missing or unacceptable dual solution throws even if a given row does not need
   * them. Semidefinite-slack rows take bars (negated when p is false). Linear-slack rows take
   * slx-sux of the slack column, whatever p is. Plain rows take slc, or -suc when p is false.
   */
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
              // Decodes the element: slack -5 gives element 4 of the bar solution.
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
  /**
   * Fills values[offs+i] with the value of the slack behind each row, or with the row value itself
   * when the row has no slack.
   */
  public void getConstraintValues(boolean p, int[] csub, double[] values, int offs) throws SolutionError
  {
      int n = csub.length;
      // p picks the primal arrays (xx, barx, xc) or the dual ones (yx, bars, y). The slack encoding
      // is the same as in getConstraintDuals.
      double[] varvals = p ? getSolution_xx(SolutionType.Default) : getSolution_yx(SolutionType.Default); double[] barvals = p ? getSolution_barx(SolutionType.Default) : getSolution_bars(SolutionType.Default);
      double[] convals = p ? getSolution_xc(SolutionType.Default) : getSolution_y(SolutionType.Default);
      for(int i = 0; i < n; ++i)
      {
          long s_idx = natconmap_slackidx[csub[i]];
          // Example: -3 reads element 2 of the bar array, 8 reads column 7 and 0 reads the row's
          // own entry.
          if(s_idx < 0)
              values[offs+i] = barvals[(int)(-s_idx-1)];
          else if (s_idx > 0)
              values[offs+i] = varvals[(int)(s_idx-1)];
          else
              values[offs+i] = convals[csub[i]];
      }
  }
  /**
   * Fills duals[offs+i] per variable index. When p is true it uses slx, otherwise -sux. Index 0
   * and negative (semidefinite) entries get 0.0. Example: vsub {4,-2} with p true gives {slx[4],
   * 0.0}.
   */
  public void getVariableDuals(boolean p, long[] vsub, double[] duals, int offs) throws SolutionError
  {
      int n = vsub.length;
      if (p)
      {
          double[] slx = getSolution_slx(SolutionType.Default);
          for(int i = 0; i < n; ++i)
          {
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
  /**
   * Positive indices read the column solution and negative -(e+1) read bar element e. 0 gives 0.0.
   * The bar array is requested only if bar elements exist, so models without them never ask for
   * barx or bars.
   */
  public void getVariableValues(boolean p, long[] vsub, double[] values, int offs) throws SolutionError
  {
      int n = vsub.length;

      double[] tval  = p ? getSolution_xx(SolutionType.Default) : getSolution_yx(SolutionType.Default);
      double[] tvbar = natbarvar_numbarvarelm > 0 ? (p ? getSolution_barx(SolutionType.Default) : getSolution_bars(SolutionType.Default)) : null;

      // Positive index: linear variable, negative index: semidefinite element
      for(int i = 0; i < n; ++i)
          if(vsub[i] > 0)       values[offs+i] = tval[(int)vsub[i]];
          else if (vsub[i] < 0) values[offs+i] = tvbar[(int)(-vsub[i]-1)];
          else                  values[offs+i] = 0.0;
  }


  /**
   * Only primal values are stored; with p false the call has no effect. Entries >= 0 are kept,
   * including index 0, unlike the > 0 filters elsewhere. Values are buffered and reach the task at
   * the next flushSolutions.
   */
  public void setVariableValues(boolean p, long[] vsub, double[] values)
  {
      if(p) {
         int num = 0;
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

  /**
   * Asks every live variable, bar variable and constraint object to push its names; null slots are
   * skipped.
   */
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
   * Writes names but not parameter values, so the file holds the coefficients as of the last
   * flush_parameters.
   */
  public void writeTaskNoFlush(String filename)
  {
    flushNames();

    task_write(filename);
  }
  /**
   * Flushes names and then parameter values, so the written task reflects current parameter
   * settings.
   */
  public void writeTask(String filename)
  {
    flushNames();

    flush_parameters();

    task_write(filename);
  }


  /**
   * The info getters forward the name string to the task unchanged.
   */
  public long         getSolverLIntInfo(String s)         { return task_get_liinf(s);           }
  public int          getSolverIntInfo(String s)          { return task_get_iinf(s);            }
  public double       getSolverDoubleInfo(String s)       { return task_get_dinf(s);            }

  public void         setCallbackHandler(Progress cb)     { task_setCallbackHandler(cb);        }
  public void         setDataCallbackHandler(DataCallback cb)   { task_setDataCallbackHandler(cb); }
  public void         setLogHandler(Writer cb)            { task_setLogHandler(cb);             }
  /**
   * Solver parameters are routed through Parameters.setParameter, which receives this model. There
   * is one overload per value type.
   */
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
    // The buffered start values and the current parameter values must be in the task before
    // task_solve, or the solver would run on stale data. The flag true selects the host/key
    // variant.
    flushSolutions();
    flush_parameters();
    task_solve(true,host,key);
  }
  /**
   * Solve the model.
   */
  public void solve() throws OptimizeError
  {
    // Same order as the remote variant; false with empty host and key selects a local solve.
    flushSolutions();
    flush_parameters();
    task_solve(false,"","");
  }

  /**
   * Pushes current parameter values into the task. For each row with stored code it evaluates the
   * coefficients and writes them with task_putaijlist, then does the same for the objective
   * through task_putclist. Without stored code nothing is written.
   */
  private void flush_parameters()
  {
    if(natconmap_numparameterized > 0)
    {
      // Updating the coefficients of parameterized linear constraints
      int numcon = task_numcon();

      // Sized by the running count. It must equal the total length of all row code ranges, which
      // every creator, update and removal keeps in step.
      double[] param_aval = new double[natconmap_numparameterized];
      int[]    param_acol = new int[natconmap_numparameterized];
      int[]    param_afix = new int[natconmap_numparameterized];

      // Builds the row index of each stored entry, in ascending row order with each row repeated
      // by its range length. evaluate_parameterized walks rows in the same order, so the entries
      // line up. Example: row 2 with two entries and row 5 with one give {2,2,5}.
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

      // Fills param_acol with the columns and param_aval with the evaluated values, in visiting
      // order.
      evaluate_parameterized(xs,numcon,natconmap_coderowptrb,natconmap_coderowptre,natconmap_codenidx,natconmap_codeptr,natconmap_code,natconmap_cconst,param_acol,param_aval);

      task_putaijlist(param_afix,param_acol,param_aval,natconmap_numparameterized);
    }

    if(natconmap_objcodenidx != null)
    {
      int objlen = natconmap_objcodenidx.length;
      int[]    sub = new int[objlen];
      double[] val = new double[objlen];

      // The objective is treated as a single row spanning all stored objective entries.
      int[] istart = new int[1]; istart[0] = 0;
      int[] iend = new int[1]; iend[0] = natconmap_objcodenidx.length;

      evaluate_parameterized(xs,1,istart,iend,natconmap_objcodenidx,natconmap_objcodeptr,natconmap_objcode,natconmap_objcconst,sub,val);
      task_putclist(sub,val);
    }
  }
  /**
   * Public entry point for the same flush that solve and writeTask perform.
   */
  public void flushParameters()
  {
      flush_parameters();
  }


  /**
   * Stack-machine evaluator. For each row j it walks entries rowptrb[j] to rowptre[j]. Each entry
   * runs atoms rowptr[i] to rowptr[i+1] on a stack, and the bottom of the stack becomes mval. The
   * column nidx[i] goes to msub, densely in visiting order. Stack space is rcode.length, since an
   * atom pushes at most one value.
   */
  private void evaluate_parameterized(WorkStack xs,int numj, int[] rowptrb, int[] rowptre, long[] nidx, int[] rowptr, int[] rcode, double[] rcst, int[] msub, double[] mval)
  {
    // Scratch space borrowed from xs and returned by popf64 at the end.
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
          // Opcode 0, and any code not handled below, leaves the stack untouched.
          if (rcode[c] != 0)
          {
            if (rcode[c] == 1) /* PCON */
            {
                // For a PCON atom, rcst holds a parameter cell index, so the current param_value
                // is pushed.
                stack[stackstart+stacksize++] = param_value[(int)rcst[c]];
            }
            else if (rcode[c] == 2) /* CST */
            {
                stack[stackstart+stacksize++] = rcst[c];
            }
            else if (rcode[c] == 3) /* ADD */
            {
                // Binary operators combine the top two values into one. Example: ADD on [2,3]
                // leaves [5].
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
                // INV replaces the top value with its reciprocal; a zero value yields an infinity.
                stack[stackstart+stacksize-1] = 1.0/stack[stackstart+stacksize-1];
            }
            else if (rcode[c] == 8) /* SUM */
            {
                double accum = 0.0;
                // SUM pops rcst[c] values and pushes their total. Example: K 3 on [1,2,4] leaves
                // [7].
                for(int k = 0, K = (int)rcst[c]; k < K; ++k,--stacksize)
                    accum += stack[stackstart+stacksize-1];
                stack[stackstart+stacksize++] = accum;
            }
          }
        }
        msub[ii] = (int)nidx[i];
        // The result is the bottom slot. The stack is reset for the next entry, so entries do not
        // share values.
        mval[ii] = stack[stackstart];
        stacksize = 0;
        ++ii;
      }
    }

    xs.popf64(rcode.length);

  }


  /**
   * Merges buffered start values into the interior, integer and basic solution slots alike.
   */
  public void flushSolutions()
  {
      flush_initsol(SolutionType.Interior);
      flush_initsol(SolutionType.Integer);
      flush_initsol(SolutionType.Basic);
  }
  /**
   * Builds a full-length start vector: the cached xx of this solution where one exists and is
   * acceptable (a SolutionError leaves zeros), overlaid with the user-flagged values. initsol_xx
   * is kept, so later solves apply it again.
   */
  private void flush_initsol(SolutionType whichsol)
  {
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
          // Copies only up to the shorter of the buffer and the column count.
          for(int i = 0, len = (initsol_xx.length < tmpxx.length ? initsol_xx.length : tmpxx.length) ; i < len; ++i)
              if(initsol_xx_flag[i]) tmpxx[i] = initsol_xx[i];

          task_putxx_slice(whichsol, 0, numvar, tmpxx);
      }
  }

  /**
   * These status getters use the solution chosen by selectedSolution.
   */
  public SolutionStatus getDualSolutionStatus()     { return getDualSolutionStatus(solutionptr);     }
  public ProblemStatus getProblemStatus()           { return getProblemStatus(solutionptr);           }
  public SolutionStatus getPrimalSolutionStatus()   { return getPrimalSolutionStatus(solutionptr);   }
  /**
   * Objective values come from the Default choice, with the dual or primal acceptance check
   * respectively.
   */
  public double         dualObjValue() throws SolutionError    { return get_sol_cache(SolutionType.Default,false).dobj; }

  public double         primalObjValue() throws SolutionError { return get_sol_cache(SolutionType.Default,true).pobj;  }

  /**
   * Get the solution cache for given solution type.
   */
  protected SolutionStruct get_sol_cache(SolutionType sol,boolean p,boolean ignore_acc) throws SolutionError
  {
      // Returns the cached solution for sol. Default falls back to solutionptr and then to
      // integer, basic, interior in that order. Unless ignore_acc is set, the primal status is
      // checked against acceptable_sol when p is true and the dual status when p is false, and
      // SolutionError is thrown with a composed message.
      SolutionStruct s = null;

      SolutionType stype = sol;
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

      // With p true this reduces to "primal not acceptable", and with p false to "dual not
      // acceptable".
      if(!ignore_acc && (!p || !s.isPrimalAcceptable(acceptable_sol)) && (p || !s.isDualAcceptable(acceptable_sol)) )
      {
          privelix.fusion.Utils.StringBuffer msg = new privelix.fusion.Utils.StringBuffer();
          SolutionStatus pss = s.pstatus; ProblemStatus ps = s.probstatus;
          // The message reports the dual status when the dual side was checked.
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

  /**
   * Default form applies the acceptance check.
   */
  protected SolutionStruct get_sol_cache(SolutionType sol, boolean p) throws SolutionError { return get_sol_cache(sol,p,false); }

  /**
   * Buffers start values by native column and flags them. sub entries must be below
   * natvarmap_idx.length, the capacity ensure_initsol_xx sizes to.
   */
  protected void setSolution_xx(int[] sub, double[] val)
    {
        ensure_initsol_xx();
        for(int i = 0; i < sub.length; ++i)
        {
            initsol_xx[sub[i]] = val[i];
            initsol_xx_flag[sub[i]] = true;}

    }

    /**
     * Sizes the start buffer to the column-map capacity rather than to the task's column count. On
     * growth, earlier values and flags are copied over.
     */
    protected void ensure_initsol_xx()
    {
        int numitem = natvarmap_idx.length;

        if(initsol_xx == null)
        {
            initsol_xx = new double[numitem];
            initsol_xx_flag = new boolean[numitem];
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

  /**
   * Each getter applies the acceptance check of its side: primal for xx, barx and xc, dual for the
   * rest.
   */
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







  /**
   * Changes which solution Default resolves to in later accessors.
   */
  public void selectedSolution(SolutionType s)
  {
      solutionptr = s;
  }


  public AccSolutionStatus getAcceptedSolutionStatus() { return acceptable_sol;}




  public void acceptedSolutionStatus(AccSolutionStatus new_acceptable) {
    acceptable_sol = new_acceptable;
  }

  /**
   * Same choice order as get_sol_cache, but Default is not replaced by solutionptr and no
   * acceptance check is made. Returns Unknown when that solution does not exist.
   */
  public ProblemStatus getProblemStatus(SolutionType soltype) {
    SolutionStruct sol = null;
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

    if (sol == null) return ProblemStatus.Unknown;
    else             return sol.probstatus;
  }

  public SolutionStatus getDualSolutionStatus(SolutionType soltype) {
    return getSolutionStatus(soltype, false);
  } 
  public SolutionStatus getPrimalSolutionStatus(SolutionType soltype) {
    return getSolutionStatus(soltype, true);
  }

  /**
   * Passes ignore_acc true so a status can be read even from a solution that would fail the
   * acceptance check. Returns Undefined when no solution exists.
   */
  protected SolutionStatus getSolutionStatus(SolutionType soltype, boolean which) {
    SolutionStruct sol = null;
    try {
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

    // Result lands on ws and is popped right away; the fields read below still describe the popped
    // expression.
    Expression expr_eval = new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)));

    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nelem    = ws.nelem;
    int ncodeatom= ws.ncodeatom;

    int ptr_base   = ws.ptr_base;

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
    // Counts go into slot r+1 and are then prefix-summed, so row r spans subrowlen[r] to
    // subrowlen[r+1]. Counts 2,0,3 give 0,2,2,5.
    long subrowlen[] = new long[nelem + 1];


    // Counts per row the entries with non-negative column (semidefinite entries are skipped), plus
    // one when the row has a slack column.
    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];
      for (int p = p0; p < p1; p++)
        if (0 <= i64[nidxs_base + p])
          subrowlen[r + 1] += 1;

      // A positive slack entry means the row was built as expression minus slack, so the slack
      // column with coefficient -1 must be rewritten along with the row.
      if (0 < natconmap_slackidx[sub[r]])
        subrowlen[r + 1] += 1;
    }

    for (int r = 0; r < nelem; r++)
      subrowlen[r + 1] += subrowlen[r];

    // Total entries, which is the last prefix sum.
    final int nnzassign = (int)subrowlen[nelem];
    int[]    cidx = new int[nnzassign];
    double[] cval = new double[nnzassign];

 
    // Fills columns and values in the same order the counts were taken, so k ends at nnzassign.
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


    // Replaces the rows' linear coefficients wholesale with the evaluated expression.
    task_putarowlist(sub, subrowlen, cidx, cval);

    // No code in the new expression: the rows' stored code ranges are emptied and the count
    // reduced, so flush_parameters skips them.
    if (ncodeatom == 0) {
      for (int r = 0; r < nelem; r++) {
        natconmap_numparameterized -= (natconmap_coderowptre[sub[r]] - natconmap_coderowptrb[sub[r]]);
        natconmap_coderowptre[sub[r]] = natconmap_coderowptrb[sub[r]];
      }
    }
    else { 
      // The old code ranges of these rows are not reclaimed; the row pointers simply move to a
      // fresh range at the top.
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


      // Tops read before natconmap_codealloc advances them, marking the start of the reserved
      // range.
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
            // Any stored entry on a semidefinite element flips the flag. The error is raised only
            // after the row pointers are written.
            fullparameterized &= (i64[nidxs_base + p] >= 0);
            p_to_nz++;
          } 
        natconmap_coderowptre[sub[r]] = p_to_nz;
      }
      natconmap_numparameterized += ncodenz;
      if (!fullparameterized)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    }
  }

  // Replace the entries (sub x sub2) with the evaluated expression
  protected void update(int[] sub, Expression expr, int[] sub2) {
    // Rows with stored code cannot be updated this way.
    for (int r = 0; r < sub.length; r++)
      if (natconmap_coderowptrb[sub[r]] < natconmap_coderowptre[sub[r]])
        throw new UpdateError("Cannot update parameterized constraint");

    // One target per (row, column) pair in row-major order. Example: sub {4,7} and sub2 {1,3} give
    // subi {4,4,7,7} and subj {1,3,1,3}.
    final int nnzassign = sub.length*sub2.length;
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
    k = 0;
    for (int i = 0; i < sub.length; i++) {
      for (int j = 0; j < sub2.length; j++) {
        subj[k] = sub2[j];
        k++;
      }
    }

  
    // Unlike update(sub, expr), the code is not passed through ExprOptimizeCode.
    Expression expr_eval = new ExprDense(new ExprCompress(expr));
    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nelem    = ws.nelem;
    int ncodeatom= ws.ncodeatom;

    int ptr_base   = ws.ptr_base;

    int nidxs_base = ws.nidxs_base;
    int cof_base   = ws.cof_base;

    int code_base   = ws.code_base;
    int codeptr_base= ws.codeptr_base;
    int cconst_base = ws.cconst_base;

    int [] i32   = ws.i32;
    long  [] i64   = ws.i64;
    double[] f64   = ws.f64;

    // Merges each row's columns with sub2; both are assumed ascending. Pairs absent from the
    // expression keep 0.0, so their coefficients are set to zero. Example: sub2 {1,3} and row
    // columns {1,2} with values a,b give {a,0}.
    k= 0;
    for (int r = 0; r < nelem; r++) {
      final int p0 = i32[ptr_base + r];
      final int p1 = i32[ptr_base + r + 1];

      int _p = p0;
      int _indj  = 0;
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
      k += sub2.length;
    }

    task_putaijlist(subi, subj, cval, nnzassign);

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


      // The code handling that follows matches update(sub, expr): empty ranges when there is no
      // code, otherwise fresh ranges at the top.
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
            fullparameterized &= (i64[nidxs_base + p] >= 0);
            p_to_nz++;
          } 
        natconmap_coderowptre[sub[r]] = p_to_nz;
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
    // Only a scalar expression is accepted, and a parameterized objective cannot be updated.
    if (expr.getSize() != 1)
      throw new DimensionError("Invalid expression size for objective");
    if (natconmap_objcodenidx != null)
      throw new UpdateError("Cannot update parameterized objective"); 

    // Collects the native columns of var's instantiated elements into idxs.
    final int numinst = var.numInst();
    long idxs[] = new long[numinst];

    // When the variable has fewer instantiated elements than its size, the overload with an extra
    // output array is used; only idxs is read afterwards.
    if (numinst < var.getSize())
      var.inst(0, new long[numinst], 0, idxs);
    else
      var.inst(0, idxs);


    // Negative indices are semidefinite elements, which are rejected.
    for (int r = 0; r < numinst; r++)
      if (idxs[r] < 0)
        throw new UpdateError("Updating semidefinite terms is currently not possible"); 
    
    // The merge below needs ascending columns, so order is checked first.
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
      // perm is ordered by argQsort according to the idxs values, and idx32 takes the columns in
      // that order.
      long[]perm = new long[numinst];
      for (int r = 0; r < numinst; r++)
        perm[r] = r;
      CommonTools.argQsort(perm,idxs,null,0,numinst);
      idx32 = new int[numinst];
      for (int r = 0; r < numinst; r++)
        idx32[r] = (int)idxs[(int)perm[r]];
    }

    // Columns of var missing from the expression keep 0.0, so the update clears their objective
    // coefficients.
    double [] cof   = new double[idx32.length];

    Expression expr_eval = new ExprDense(new ExprCompress(expr));
    expr_eval.eval(ws, rs, xs);
    ws.pop_expr();

    int nelem    = ws.nelem;
    int ncodeatom= ws.ncodeatom;
    int ptr_base   = ws.ptr_base;
    int nidxs_base = ws.nidxs_base;
    int cof_base   = ws.cof_base;

    // Parameterized code is only detectable after evaluation, so this check follows eval.
    if (ncodeatom > 0)
      throw new UpdateError("Cannot update parameterized objective");

    int [] i32   = ws.i32;
    long  [] i64   = ws.i64;
    double[] f64   = ws.f64;

    // Same sorted merge as in update(sub, expr, sub2); with a scalar expression there is one row.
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

    task_putclist(idx32, cof);
  }


  /**
   * Reserves cells for a new parameter and builds it. Duplicate names are checked only for
   * non-empty names, and unnamed parameters are reachable only through the returned object.
   */
  private Parameter parameter_unchecked(String name, int[] shape, long[] sparsity) {
    if (name.length() > 0 && par_map.hasItem(name))
      throw new NameError("Duplicate parameter name");

    // Cells needed: one per sparsity entry, or the full shape size when dense. Example: shape
    // {2,3} with no sparsity gives 6.
    long shapesize = Set.size(shape);
    int nn = (sparsity != null) ? sparsity.length : (int)shapesize;


    // Grows to double the size or to the exact need, whichever is larger. Example: length 4, 4
    // used and 10 new give 14.
    if (param_value == null) {
      param_value = new double[nn];
    }
    else if (param_num+nn > param_value.length) {

      double[] aux = param_value;
      param_value = new double[ 2*aux.length > aux.length+nn ? 2*aux.length : aux.length+nn];
      if (param_num > 0)
        Tools.arraycopy(aux, 0, param_value, 0, param_num);
    }
    // The parameter owns the consecutive cells param_num to param_num+nn-1.
    int[] paridx = new int[nn];
    for (int i = 0; i < nn; i++)
      paridx[i] = param_num+i;

    Parameter param = new ParameterImpl(this, shape, sparsity, paridx);

    param_num += nn;
    if (name.length() > 0) {
      // The table grows to twice the count plus 64.
      if (parameters == null || numparameter == parameters.length) {
        Parameter[] pars_new = new Parameter[numparameter*2+64];
        for (int i = 0; i < pars_new.length; i++)
          pars_new[i] = null;
        for (int i = 0; i < numparameter; i++)
          pars_new[i] = parameters[i];
        parameters = pars_new;
      }
      parameters[numparameter] = param;
      par_map.setItem(name, numparameter);
      numparameter++;
    }


    return param;
  }

  /**
   * Checks that the linear sparsity indices are strictly increasing and that the last one is below
   * the shape size. Example: shape {2,2} with {1,4} is rejected since 4 >= 4, and {0,3,3} is
   * rejected for the repeat. An empty pattern passes.
   */
  private Parameter parameter_(String name, int[] n, long[] sp) {
    boolean ordered = true;

    if (sp != null && sp.length > 0) {
      if (sp[sp.length - 1] >= Set.size(n))
        ordered = false;
      for (int i = 1; i < sp.length; i++)
        ordered = ordered && sp[i - 1] < sp[i];
      if (!ordered)
        throw new IndexError("Unordered sparsity pattern");
    }
    return parameter_unchecked(name, n, sp);
  }



  /**
   * Converts coordinate tuples to row-major linear indices and validates them through the long[]
   * form. The number of axes comes from sparsity[0], so at least one entry is needed. Example:
   * dims {2,3} give strides {3,1}, so (1,2) becomes 5.
   */
  private Parameter parameter_(String name,
                               int [] dims,
                               int [][] sparsity)
  {
    if (sparsity == null)
      return parameter_unchecked(name,dims,null);

    int nd   = sparsity.length;
    int ndim = sparsity[0].length;

    if (dims.length != ndim)
      throw new LengthError("Invalid sparsity");

    long [] idxs    = new long[nd];
    long [] strides = new long[ndim];

    strides[ndim-1] = 1;
    for(int i = 1 ; i < ndim ; ++i)
      strides[ndim-1-i] = strides[ndim-i]*dims[ndim-i];

    for(int i = 0 ; i < nd ; ++i)
    {
      idxs[i] = 0l; 
      for(int j = 0 ; j < ndim ; ++j)
        idxs[i] += sparsity[i][j]*strides[j];
    }

    return parameter_(name,dims,idxs);
  }

  /**
   * The parameter overloads differ only in name and shape. Unnamed forms pass "", an empty dims
   * array makes a scalar, and the n1/n2/n3 forms build the shape array.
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

  /**
   * Sets the objective from expr. Linear entries go through task_putobjective and semidefinite
   * entries through task_putbarc. Entries whose code is more than a plain constant are stored for
   * flush_parameters, and any earlier parameterized objective is replaced or cleared.
   */
  private void objective_(String name, ObjectiveSense sense, Expression expr)
  {
    task_putobjectivename(name);

    // A fresh result stack and scratch stack are used here; only xs is shared with the rest of the
    // model.
    WorkStack res = new WorkStack();
    (new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)))).eval(res,new WorkStack(),xs);
    res.pop_expr();
    int [] m_i32      = res.i32;
    long[] m_nzidxs   = res.i64;
    double[] m_data   = res.f64;

    int        m_nd   = res.nd;
    int     m_nelem   = res.nelem;
    int       m_nnz   = res.nnz;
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
    for(int i = 0 ; i < m_nd0 ; ++i) m_nd*=m_i32[i+m_shape_base];
    if (n != 1l)
      throw new LengthError("Invalid expression size for objective");

    // The evaluated expression must have exactly one element.
    if (m_nelem != 1)
        throw new LengthError("Invalid expression for objective");

    int barcof = 0;
    int lincof = 0;

    // Splits the entries into semidefinite elements (negative index) and linear columns.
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

      // The offset passed is 0.0; only the gathered column coefficients reach the task.
      task_putobjective(sense == ObjectiveSense.Maximize,nzidxs,nzval,0.0);
    }
    if (barcof > 0)
    {
      int [] varidx = new int[barcof];
      int [] nzi    = new int[barcof];
      int [] nzj    = new int[barcof];
      double[] nzval = new double[barcof];

      // Reads positions 0 to barcof-1, which relies on the negative (semidefinite) entries
      // preceding the linear ones, as putarows also assumes.
      for(int i = 0 ; i < barcof ; ++i)
      {
        /* Negative indexes -(k+1) refer to PSD variable entry k */
        long p = -(m_nzidxs [m_nidxs_base+i]+1l);
        varidx[i] = natbarvar_idx[(int)p];
        nzi   [i] = natbarvar_i  [(int)p];
        nzj   [i] = natbarvar_j  [(int)p];

        // Off-diagonal coefficients are halved because a symmetric matrix holds the entry at both
        // (i,j) and (j,i). Example: 4.0 on element (1,0) is stored as 2.0.
        nzval [i] = (nzi[i] == nzj[i] ? 
                     m_data[m_cof_base+i] :
                     0.5*m_data [m_cof_base+i]);
      }

      task_putbarc(varidx,nzi,nzj,nzval);
    }

    // Clearing the arrays makes flush_parameters skip the objective.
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
      // First pass counts entries and atoms to store; the second copies them into arrays of
      // exactly that size.
      int m_ncode = 0;
      int m_ccodecof = 0;
      for(int i = m_i32[m_ptr_base] ; i < m_i32[m_ptr_base+1] ; ++i)
        if (m_i32[m_codeptr_base+i+1]-m_i32[m_codeptr_base+i] != 1 ||
            (m_i32[m_code_base+m_i32[m_codeptr_base+i]] != 10 &&
             m_i32[m_code_base+m_i32[m_codeptr_base+i]] != 2))
        {
          ++m_ncode;
          m_ccodecof += (m_i32[m_codeptr_base+i+1]-m_i32[m_codeptr_base+i]);
        }

      if (m_ncode > 0)
      {
        long    [] m_codenidx  = new long[m_ncode];
        int     [] m_codeptr   = new int[m_ncode+1];
        int     [] m_code      = new int[m_ccodecof];
        double  [] m_ccof      = new double[m_ccodecof];

        m_ncode = 0 ;
        m_ccodecof = 0 ;
        m_codeptr   [0] = 0;
        for(int i = m_i32[m_ptr_base] ; i < m_i32[m_ptr_base+1] ; ++i) 
          if (m_i32[m_codeptr_base+i+1]-m_i32[m_codeptr_base+i] != 1 ||
              (m_i32[m_code_base+m_i32[m_codeptr_base+i]] != 10 &&
               m_i32[m_code_base+m_i32[m_codeptr_base+i]] != 2))
          {
            for(int j = m_i32[m_codeptr_base+i] ; j < m_i32[m_codeptr_base+i+1] ; ++j)
            {
              m_code    [m_ccodecof]   = m_i32[m_code_base+j];
              m_ccof    [m_ccodecof]   = m_data[m_cconst_base+j];
              ++m_ccodecof;
            }

            m_codeptr  [m_ncode+1]     = m_ccodecof;
            m_codenidx [m_ncode]       = m_nzidxs [m_nidxs_base+i];
            psdok                     &= (m_nzidxs[m_nidxs_base+i] >= 0l);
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

      // Thrown after the objective code is stored, so the objective is already replaced when it
      // fires.
      if (!psdok)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    } /* End parameterized objective creation */
  }

  /**
   * Constant objectives wrap the coefficient with Expr.constTerm; forms without a sense minimize.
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

  /**
   * Each constraint overload forwards to the constraint_ variant for its domain type, with "" when
   * unnamed.
   */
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

  /**
   * Without an explicit shape, the domain's own shape is used.
   */
  public Variable variable(LinPSDDomain dom)
  { return variable_("",dom.shape,dom); }
  /**
   * Shape is {dim, n(n+1)/2}: dim matrices, each given by its packed lower triangle. Example: n 3
   * gives 6 entries per matrix.
   */
  public Variable variable(int n, int dim, LinPSDDomain dom)
  { return variable_("",new int[] {dim,n*(n+1)/2},dom); }
  public Variable variable(int n, LinPSDDomain dom)
  { return variable_("",new int[] {n*(n+1)/2},dom); }
    
  /**
   * A null shape lets variable_ fall back to the domain's shape.
   */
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
   * Shape is {dim, n, n}, so the last two axes form each matrix.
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
  /**
   * RangeDomain overloads go to ranged_variable instead of variable_.
   */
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
  /**
   * Shape-only forms use an unbounded linear domain.
   */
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
  /**
   * Empty shape gives a scalar variable.
   */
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

  /**
   * Frees a constraint block. Its rows get their map entries reset, lose stored code, become free
   * and have their coefficients cleared; the row slots stay in the task for reuse by
   * natconmap_alloc.
   */
  protected void removeConstraintBlock(int block)
  {
    int blocksize = natconmap.blocksize(block);
    int [] slice  = new int[blocksize];
    natconmap.get(block,slice,0);
    natconmap.free(block);

    for(int i = 0 ; i < blocksize ; ++i)
    {
      natconmap_blockid[slice [i]] = -1;
      natconmap_slackidx[slice[i]] = 0l;
      natconmap_idx[slice [i]]   = -1;
      // Stored code is dropped and the count reduced, so flush_parameters skips these rows.
      if (natconmap_coderowptrb[slice[i]] < natconmap_coderowptre[slice[i]])
      {
        natconmap_numparameterized -= (natconmap_coderowptre[slice[i]]-
                               natconmap_coderowptrb[slice[i]]);
        natconmap_coderowptrb[slice[i]] = natconmap_coderowptre[slice[i]];
      }
    }
      
    task_con_putboundlist_fr(slice);
    task_cleararowlist(slice);
  }

  /**
   * Frees a variable block: its columns are made free and cleared, its cones are released if it is
   * conic, and its map entries are reset. Any stored parameterized entry blocks removal.
   */
  protected void removeVariableBlock(long block)
  {
    if (natconmap_numparameterized > 0)
      throw new DeletionError("Cannot remove variables in parameterized model");

    // Negative block ids denote semidefinite blocks, which cannot be removed.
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
      // Recovers the cone block id from the type code coneid+6 set in the conic variable_.
      int coneidx = natvarmap_type[ublock]-6;
      int [] cones = new int[natconemap.blocksize(coneidx)];
      natconemap.get(coneidx,cones,0);
      natconemap.free(coneidx);
      natconemap_dim[coneidx] = 0;
      // The cone block is freed in the allocator, its size is zeroed, and the native cones are
      // cleared.
      task_clear_cones(cones);
    }
    natvarmap_type[ublock] = 0;

    for(int i = 0 ; i < blocksize ; ++i)
    {
      natvarmap_blockid[slice [i]] = -1;
      natvarmap_idx   [slice [i]]  = -1;
    }

    // Columns stay in the task, now free and without coefficients, so natvarmap_alloc can reuse
    // them.
    task_var_putboundlist_fr(slice);
    task_clearacollist(slice);
  }

  /**
   * Creates a variable with lower and upper bounds from a RangeDomain. It linearises the optional
   * sparsity, broadcasts scalable bounds, allocates one column per stored element and registers
   * the object and its name.
   */
  private RangedVariable ranged_variable(String name, int [] shape, RangeDomain dom)
  {
    if (name.length() > 0)
      if (hasVariable(name))
        throw new NameError(new Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());

    // The domain shape fills in a missing shape and must match a given one.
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
    // Row-major strides: the last axis has stride 1.
    if (ndim > 0)              strides[ndim-1 ]  = 1;
    for(int i = 1 ; i < ndim ; ++i) strides[ndim-i-1] = strides[ndim-i]*shape[ndim-i];

    /* Compute number of elements */
    int n = 1;
    for(int i = 0 ; i < shape.length ; ++i) n *= shape[i];

    /* Get sparsity pattern */
    long  [] sp     = null;
    // Each coordinate tuple is range-checked and turned into a linear index. Example: shape {2,3}
    // with (1,2) gives 5.
    if (dom.sparsity != null)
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
    
    // One column per sparsity entry, or per element when dense.
    int numnz = ((sp==null) ? n : sp.length);
    /* Get bounds */
    double [] lb = dom.lb;
    double [] ub = dom.ub;

    // A scalable domain repeats its first lb and ub for every column.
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
    // Sized by the allocator's block size; only the first numnz entries are mapped.
    int [] namedElm  = new int[natvarmap.blocksize(varid)];
    natvarmap.get(varid,namedElm,0);

    // Here natvarmap_idx records the owning block id for each column.
    for(int i = 0 ; i < numnz ; ++i)
      natvarmap_idx[namedElm[i]] = varid;

    /* Update native model */
    task_var_putboundlist_ra(namedElm,lb,ub);
    // The object is built after the bounds are set; integrality is applied next when the domain
    // asks for it.
    RangedVariable v = new RangedVariable(this,name,varid,shape,sp,namedElm);
    if (dom.cardinal_flag) task_var_putintlist(namedElm);
    vars[varid] = v;
    // Named variables are registered by block id.
    if (name.length() > 0) var_map.setItem(name,varid);
    return v;
  }



    /* ****************************************************************************
     * 
     * Internal helper functions 
     * 
     **************************************************************************** */

    private Variable variable_(String name,int [] shape,ConeDomain dom) {
        // Creates a conic variable. One column per element and one native cone per position along
        // the non-cone axes; cone members lie along the cone axis, and columns are reordered when
        // that axis is not the last.
        int [] ddom_shape = shape!=null?shape:
          dom.shape;

      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
      
        // A shape is required either directly or from the domain, and the axis must lie within it.
        if (ddom_shape == null) 
          throw new DimensionError("Missing shape");

        if (dom.shape != null && !Set.match(ddom_shape,dom.shape))
          throw new DimensionError("Mismatching shape and domain");
        
        if (dom.getAxis() >= ddom_shape.length)
          throw new DimensionError("Invalid cone dimension");      
        
        // Without an axis set on the domain, cones run along the last axis.
        int coneaxis    = dom.axisIsSet() ? dom.getAxis() : ddom_shape.length-1;
        // conedim is the size of each cone.
        int conedim     = ddom_shape[coneaxis];
        int na = ddom_shape.length;
        
        // dim is the total element count, na2 the product of the axes before the cone axis and na3
        // the product after it. Example: shape {4,3,5} with axis 1 gives dim 60, na2 4, na3 5,
        // conedim 3 and 20 cones.
        int dim   = ddom_shape[0]; for(int ii=1;ii<ddom_shape.length;++ii) dim*=ddom_shape[ii];
        int na2   = 1; for(int ii=0;ii<coneaxis;++ii) na2*=ddom_shape[ii];
        int na3   = 1; for(int ii=coneaxis+1;ii<na;++ii) na3*=ddom_shape[ii];

        int numcones = na2*na3;
        
        // Check domain types are feasible
        if ((dom.key == QConeKey.InQCone && conedim < 2) ||
             (dom.key == QConeKey.InRotatedQCone && conedim < 3) ||
             (dom.key == QConeKey.InPExpCone && conedim != 3) ||
             (dom.key == QConeKey.InPPowCone && conedim < 2) ||
             (dom.key == QConeKey.InDExpCone && conedim != 3) ||
             (dom.key == QConeKey.InDPowCone && conedim < 2) )
          throw new DimensionError("Invalid size for cone");

        // Columns and cones are reserved together.
        int  varid  = natvarmap_alloc(dim);
        int  coneid = natconemap_alloc(numcones);
        int[] sub = new int[natvarmap.blocksize(varid)];

        // The type code coneid+6 lets removeVariableBlock find and free the cones later.
        natvarmap_type[varid] = coneid+6;



        natvarmap.get(varid, sub, 0);
        // natvarmap_idx records the owning block for each column.
        for(int i=0;i<dim;++i)
          natvarmap_idx[sub[i]] = varid;

        // Set the bounds to free
        task_var_putboundlist_fr(sub);

        // Mark variables as integer as requested
        if (dom.int_flag)
          task_var_putintlist(sub);

        // in case cones are defined over an axis directly (instead of stacking) we reorder the variables
        // Put the cones
        int []sub2 = sub;
        // Columns come in row-major order, so the members of one cone are na3 apart. sub2 regroups
        // them so each cone's members are adjacent. Example: shape {2,3} with axis 0 gives
        // sub[0],sub[3],sub[1],sub[4],sub[2],sub[5].
        if (coneaxis<ddom_shape.length-1) {
          sub2 = new int[sub.length];
          int ofs = 0;
          for(int i0=0;i0<na2;++i0)
            for(int i2=0;i2<na3;++i2) 
              for(int i1=0;i1<conedim;++i1)
                sub2[ofs++] = sub[(i0*conedim + i1)*na3 + i2];
        }
         
        int []cones = new int[numcones];
        natconemap.get(coneid,cones,0);
        // Cone size is recorded per cone block.
        natconemap_dim[coneid] = conedim;          
        
          if (dom.key == QConeKey.InQCone) {
            task_put_quadcones(cones,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InRotatedQCone) {
            task_put_rquadcones(cones,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InPExpCone) {
            task_put_pexpcones(cones,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InPPowCone) {
            // Power cones get the domain's alpha once per cone.
            double[] alpha = new double[numcones];
            for(int i=0;i<numcones;++i) alpha[i] = dom.alpha;
            task_put_ppowcones(cones,conedim,numcones,sub2,alpha);
          }
          else if (dom.key == QConeKey.InDExpCone) {
            task_put_dexpcones(cones,conedim,numcones,sub2);
          }
          else if (dom.key == QConeKey.InDPowCone) {
            double[] alpha = new double[numcones];
            for(int i=0;i<numcones;++i) alpha[i] = dom.alpha;
            task_put_dpowcones(cones,conedim,numcones,sub2,alpha);
          }

          // Each cone is named by its own native index as text.
          for(int i=0;i<cones.length;++i)
            task_cone_name(cones[i],new privelix.fusion.Utils.StringBuffer().a(cones[i]).toString());          
        ConicVariable v = new ConicVariable(this,name,varid,ddom_shape,sub);  
        
        vars[varid] = v;
        if (name.length() > 0) var_map.setItem(name, varid);
        return v;
    }
    
    /**
     * Creates a linear variable. The optional sparsity is sorted and linearised, the bounds are
     * broadcast or copied, columns are allocated, and the bound type is set from the relation key.
     */
    private Variable variable_(String name,int []shape,LinearDomain dom) {
      

      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
      
      int []ddom_shape = shape!=null?shape:dom.shape;
        
      if (dom.shape != null && !Set.match(dom.shape,ddom_shape))
        throw new DimensionError("Mismatching shape and domain");

      // A missing shape means a scalar.
      if ( ddom_shape==null ) ddom_shape = new int[0];
      
      int na = ddom_shape.length;
      
      // Row-major strides of the shape.
      int [] sp = new int[na]; if ( na > 0 ) {sp[na-1]=1; for(int ii=1;ii<na;++ii) sp[na-ii-1] = sp[na-ii]*ddom_shape[na-ii];}
      int dim = 1;for(int ii=0;ii<ddom_shape.length;++ii) dim*=ddom_shape[ii];

      long [] nnz = null;
      
      // An empty domain gives a block of zero columns.
      if (dom.empty)
        nnz = new long[0];
      else if (dom.sparsity != null)
      {
        if ( dom.sparsity[0].length != na )   
          throw new SparseFormatError("Sparsity pattern is not correct");  
        
        nnz = new long[dom.sparsity.length];
        
        boolean bound_err = false;
        // Every coordinate must lie inside the shape, or SparseFormatError is thrown.
        for(int ii = 0; ii < dom.sparsity.length; ++ii)
          for(int j=0;j<dom.sparsity[0].length;++j)
            bound_err = bound_err || dom.sparsity[ii][j] < 0 || dom.sparsity[ii][j] >= ddom_shape[j];
        
        if (!bound_err)
        {
          for(int i = 0;i<dom.sparsity.length; ++i)
          {
            long ax = 0l;
            for(int j = 0;j<dom.sparsity[0].length; ++j)
              ax += sp[j]*dom.sparsity[i][j];
            nnz[i] = ax;
          }
        }
        else
          throw new SparseFormatError("Sparsity pattern is out of bounds");

        // Sort nnz
        {
          // Least-significant-digit radix sort: one stable counting pass per axis from last to
          // first, so buk_ptr ends in lexicographic coordinate order and nnz comes out ascending.
          // bukptr is sized by the largest axis. Example: (1,0) and (0,2) in shape {2,3} give nnz
          // {2,3}.
          int [][]ndsub = dom.sparsity;
          int m = 0;
          for(int i = 0; i<na; ++i)
            if (m < ddom_shape[i]) m = ddom_shape[i];
          
          int []buk    = new int[nnz.length];
          int []bukptr = new int[m+1];
          int []tmp;
          
          int []buk_ptr = new int[nnz.length];
          
          for(int i=0;i<nnz.length;++i) buk_ptr[i]  = i;
          
          for(int ii = na-1; ii>=0; --ii)
          {
            int dimi = ddom_shape[ii];
            
            // Counting pass: histogram of this axis's coordinate, prefix sums, then stable
            // placement.
            for(int i = 0; i<=dimi ; ++i) bukptr[i] = 0;
            for(int p = 0 ;p<nnz.length;++p) bukptr[1+ndsub[buk_ptr[p]][ii]] += 1;
            for(int i = 0 ; i<dimi; ++i) bukptr[i+1] += bukptr[i];
            for(int p = 0 ; p<nnz.length;++p)
            {
              int i = buk_ptr[p];
              buk[bukptr[ndsub[i][ii]]] = i;
              bukptr[ndsub[i][ii]] += 1;
            }
            
            // Swapping the buffers makes this pass's order the input of the next.
            tmp        = buk_ptr;
            buk_ptr    = buk;
            buk        = tmp;            
          }

          // buk_ptr now holds the sorted order of the sparsity entries
          for(int i = 0; i<nnz.length;++i)
          {
            int pi = buk_ptr[i];
            long v = 0l;
            
            for(int j=0 ; j<na ; ++j) v += sp[j]*ndsub[pi][j];
            nnz[i]  =  v;
          }
          
        }
      }

      
   
      // nnz is null only for a dense domain, where every element gets a column.
      int block_size = nnz!=null ? nnz.length : dim;
      
      // Bounds
      double[] lo = new double[block_size];
      
      // A single bound is broadcast; otherwise one bound per column is required.
      if (dom.bnd != null)
      {
        if (dom.bnd.length == 1)
        {
          for(int i = 0; i<block_size; ++i)
            lo[i] = dom.bnd[0];
        }
        else if ( dom.bnd.length == block_size)
        {
          Tools.arraycopy( dom.bnd,0,lo,0,block_size);
        }
        else
          throw new DimensionError("Invalid right hand side shape in domain");
      }

      // natvarmap_idx is then set to the block id for each column.
      int  varid  = natvarmap_alloc(block_size);
      final int[] sub = new int[natvarmap.blocksize(varid)];

      // Set element idx for each position in the var
      natvarmap.get(varid, sub, 0);
      for(int i=0;i<block_size;++i)
        natvarmap_idx[sub[i]] = varid;

      // Set the bounds
      if (dom.key == RelationKey.IsFree)
      {
        // Type codes 1, 3, 2 and 5 record free, upper, lower and fixed blocks. IsFree is tested
        // separately from the following chain and matches none of its cases.
        task_var_putboundlist_fr(sub);
        natvarmap_type[varid] = 1;
      }
      if (dom.key == RelationKey.LessThan) 
      {
        task_var_putboundlist_up(sub, lo);
        natvarmap_type[varid] = 3;
      }
      else if (dom.key == RelationKey.GreaterThan) 
      {
        task_var_putboundlist_lo(sub, lo);
        natvarmap_type[varid] = 2;
      }
      else if (dom.key == RelationKey.EqualsTo) 
      {
        task_var_putboundlist_fx(sub, lo);
        natvarmap_type[varid] = 5;
      }

      // The sorted nnz array, or null when dense, goes to the variable so its elements line up
      // with the columns.
      LinearVariable v = new LinearVariable(this,name,varid,ddom_shape,nnz,sub);
      
      // Mark variables as integer as requested
      if (dom.cardinal_flag) task_var_putintlist(sub);

      // Stored by block id, and the name is registered under that id.
      vars[varid] = v;
      if (name.length() > 0) var_map.setItem(name, varid);

      return v;
    }
    
    /**
     * Creates a variable whose cone axis packs the lower triangle of m x m matrices. One bar
     * variable is allocated per position along the other axes, and each element is mapped to a
     * flat bar element position.
     */
    private Variable variable_(String name,int []shape,LinPSDDomain dom) {
      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
        
      int []ddom_shape = shape!=null?shape:dom.shape;
      
      if (ddom_shape == null) 
        throw new DimensionError("Missing shape for variable");
      
      if ( dom.shape!=null && !Set.match(dom.shape,ddom_shape))
        throw new DimensionError("Mismatching shape and domain");

      int nd  = ddom_shape.length;
    
      // The domain's cone axis is used only when the domain carries a shape; otherwise the last
      // axis is used.
      int coneidx = dom.shape!=null ? dom.conedim : nd-1;
      
      if (coneidx<0 || coneidx >= nd) 
        throw new DimensionError("Invalid cone direction dimension");

      int n = ddom_shape[coneidx];
      // Solves m(m+1)/2 = n. Example: n 6 gives sqrt(49) = 7 and m = 3. n 5 gives m 2, whose check
      // 3 != 5 fails.
      int m = (int)((Tools.sqrt(1+8*n)-1)/2);
      
      
      if ( m*(m+1)/2 != n ) 
        throw new DimensionError("Invalid size for semidefinite variable");
  
      // pre and post are the products of the axes before and after the cone axis. One matrix per
      // combination, so dim = pre*post.
      int pre = 1; for(int ii = 0; ii < coneidx; ++ii) pre *= ddom_shape[ii];
      int post = 1; for(int ii = coneidx+1 ; ii < nd ; ++ii) post *=ddom_shape[ii];
    
      int dim        = pre*post;
      int barvarid = natbarvarmap_alloc(dim,m);
      
      int[] barvaris = new int[dim];
      natbarvarmap_get(barvarid,barvaris);
      // One flat element position per variable element.
      long[] ptr  = new long[dim*n];

      int pi = 0;
      // ptr follows row-major order over the shape, with the cone axis in the middle. Entry i is
      // offset i into matrix barvaris[ii*post+j].
      for(int ii=0;ii<pre;++ii)
        for(int i=0;i<n; ++i)
          for(int j=0;j<post; ++j )
            ptr[pi++] = 
                  natbarvar_ptr[barvaris[ii*post+j]]+i;
      
      
      
      // Semidefinite variables go to barvars, not vars.
      LinearPSDVariable v = new LinearPSDVariable(this,name,barvarid,ddom_shape,coneidx,ptr);

      barvars[barvarid] = v;
      // The name maps to -(barvarid+1), which getVariable decodes back to barvars.
      if (name.length() > 0) var_map.setItem(name, -(barvarid+1));

      return v;
    }

    /**
     * Creates symmetric matrix variables from two equal-sized axes. One bar variable is allocated
     * per combination of the remaining axes, and their contiguous lower-triangle element positions
     * are handed to the PSDVariable.
     */
    private SymmetricVariable variable_(String name,int[] shape,PSDDomain dom) {
      if ( name.length() > 0&&this.hasVariable(name) )
        throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
        
      int[] ddom_shape = 
          (shape==null) ? dom.shape : shape;
      
      if (ddom_shape == null) 
        throw new DimensionError("Missing shape for variable");

      // Without axes set on the domain, the last two dimensions form the matrix, as in the PSD constraint.
      int coneidx1 = dom.axisIsSet ? dom.conedim1 : ddom_shape.length-2;
      // coneidx1 and coneidx2 pick the two matrix axes.
      int coneidx2 = dom.axisIsSet ? dom.conedim2 : ddom_shape.length-1;
      int nd  = ddom_shape.length;
      
      // Orders the two cone axes so pre, mid and post can be computed.
      if (coneidx1>coneidx2) { int tmp=coneidx1; coneidx1=coneidx2; coneidx2=tmp;}
      
      // Axes must differ and lie within the shape, and the two matrix axes must have equal size.
      if ((coneidx1==coneidx2) || (coneidx1 < 0) || (coneidx2 >= nd) )
        throw new DimensionError("Invalid cone order dimensions for semidefinite variables");
      int n = ddom_shape[coneidx1];
      
      if (ddom_shape[coneidx1]!=ddom_shape[coneidx2]) 
        throw new DimensionError("Mismatching shape in cone order dimensions");

      // pre, mid and post are the products of the axes before, between and after the matrix axes.
      int pre  = 1; for(int ii=0;ii<coneidx1;++ii)    pre  *= ddom_shape[ii];
      int mid  = 1; for(int ii=coneidx1+1;ii<coneidx2;++ii) mid  *= ddom_shape[ii];
      int post = 1; for(int ii=coneidx2+1;ii<nd;++ii) post *= ddom_shape[ii];
  
      // Example: shape {2,3,3} with matrix axes 1 and 2 gives 2*6 = 12 elements.
      int block_size  = pre*mid*post*n*(n+1)/2;
      
      int barvarid = natbarvarmap_alloc(pre*mid*post,n);
      long[] ptr = new long[block_size];
      // natbarvar_get works because a block's element positions are one contiguous run.
      natbarvar_get(barvarid,ptr);
      PSDVariable v =
        new PSDVariable(this,name,barvarid,ddom_shape,coneidx1,coneidx2,ptr);
      
      barvars[barvarid] = v;
      if (name.length() > 0) var_map.setItem(name, -(barvarid+1));
     
      return v;
    }

    /**
     * Stores the parameterized part of rows sub from ws. ptrb is the row-pointer base, nzi the
     * column-index base, ptr the code-pointer base, atoms the opcode base and consts the constant
     * base. Entries that are a single atom of opcode 10 or 2 are skipped.
     */
    private void replace_row_code(WorkStack ws,
                                  int[]sub,
                                  int ptrb,
                                  int nzi,
                                  int ptr,
                                  int atoms,
                                  int consts)
    {
      int    param_nz      = 0;
      // Positions are read before natconmap_codealloc advances the tops, so they mark the start of
      // the reserved range.
      int    codepos       = natconmap_codenztop;
      int    atompos       = natconmap_codeatomtop;
      boolean nzi_sign = true;
      int    param_atoms   = 0;
      final int[]    i32 = ws.i32;
      final long[]   i64 = ws.i64;
      final double[] f64 = ws.f64;
      
      for(int jj = 0; jj < sub.length; ++jj)
      {
        for (int j = i32[ptrb+jj]; j < i32[ptrb+1+jj]; j++)
          if (i32[ptr+j+1]-i32[ptr+j] != 1 || ( i32[atoms+i32[ptr+j]] != 10 && i32[atoms+i32[ptr+j]]!=2 ) )
          {
            // param_nz counts stored nonzeros and param_atoms counts their atoms. The second pass
            // must skip exactly the same nonzeros, or the allocation will not match.
            ++param_nz;
            param_atoms += i32[ptr+j+1]-i32[ptr+j];
          }
      }

      natconmap_codealloc(param_nz,param_atoms);

      for(int jj = 0; jj < sub.length; ++jj)
      {
        int i = sub[jj];
        // Each row gets a fresh range, even when it stores nothing.
        natconmap_coderowptrb[i] = codepos;
        for (int j = i32[ptrb+jj]; j < i32[ptrb+1+jj]; j++)
          if (i32[ptr+j+1]-i32[ptr+j] != 1 || ( i32[atoms+i32[ptr+j]] != 10 && i32[atoms+i32[ptr+j]]!=2 ) )
          {
            for(int jj2 = i32[ptr+j]; jj2 < i32[ptr+j+1]; ++jj2)
            {
              natconmap_code[atompos++] = i32[atoms+jj2];
              natconmap_cconst[atompos-1] = f64[consts+jj2];
            }
            natconmap_codeptr[codepos+1] = atompos;
            natconmap_codenidx[codepos] = i64[nzi+j]; 
            // Stored entries on semidefinite elements set the flag to false; the error follows
            // after all rows are written.
            nzi_sign &= i64[nzi+j] >= 0;
            ++codepos;
          }
        
        natconmap_coderowptre[i] = codepos;
      }
      natconmap_numparameterized += param_nz;

      if (!nzi_sign)
        throw new ParameterError("Expression contains parameterized SDP non-zero");
    }



    


    /**
     * Creates ranged rows: each element gets a row with lower and upper bounds. Coefficients come
     * from putarows and the bounds from the domain, either scalable, sparse or dense.
     * Parameterized entries are stored for flush_parameters.
     */
    private RangedConstraint constraint_(String name,
                                         Expression e,
                                         RangeDomain d)
    {
        // Names must be unique, and integer domains are rejected for constraints.
        if (name.length() > 0 && hasConstraint(name))
            throw new privelix.fusion.NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
        if (d.cardinal_flag)
            throw new privelix.fusion.DomainError("Integer domain not allowed in a constraint");

        // Result on rs, popped before its layout fields are read.
        new ExprDense(new ExprOptimizeCode(new ExprCompress(e))).eval(rs,ws,xs);
        rs.pop_expr();
            
        int[]    ri32 = rs.i32;
        long[]   ridxs = rs.i64;

        int rnd  = rs.nd,
            rshpp = rs.shape_base,
            rnelm = rs.nelem,
            rnnz  = rs.nnz,
            rncodeatom = rs.ncodeatom;
        int rptrp = rs.ptr_base,
            ridxp = rs.nidxs_base,
            rcofp = rs.cof_base,
            coderowptrp = rs.codeptr_base,
            codep       = rs.code_base,
            cconstp     = rs.cconst_base;

        // A domain shape must equal the expression shape axis by axis.
        if (d.shape != null)
        {
            if (d.shape.length != rnd)
                throw new privelix.fusion.DimensionError("Mismatching expression and domain");

            for (int i = 0, iend = rnd; i < iend; ++i)
                if (d.shape[i] != ri32[rshpp+i])
                    throw new privelix.fusion.DimensionError("Mismatching expression and domain");
        }

        // One row per element of the expression shape.
        int X = 1;
        for (int i = 0, iend = rnd; i < iend; ++i)
            X *= ri32[rshpp+i];
        
        int conid   = natconmap_alloc(X);
        int[] sub = new int[X];
        natconmap.get(conid, sub, 0);

        // Rows record their block id and no slack; type 4 marks a ranged block.
        for (int i = 0, iend = X; i < iend; ++i) { natconmap_idx[sub[i]] = conid; 
                                                   natconmap_slackidx[sub[i]] = 0; } 
        natconmap_type[conid] = 4;
        // Ranged rows carry no slack column, so newslack is null.
        putarows(sub,rs, rnelm, rnnz, rptrp, ridxp, rcofp, null);
        double[] bl  = new double[X]; 
        double[] bu  = new double[X]; 

        // xs is emptied once the rows are written.
        xs.clear();

        double[] dlb   = d.lb,
                 dub   = d.ub;

        boolean dempty   = d.empty,
                dscalable = d.scalable;
        int[][] dsparsity = d.sparsity;

        // A scalable domain repeats its first bounds on every row.
        if (dscalable)
            for (int i = 0, iend = X; i < iend; ++i)
            {
                bl[i] = dlb[0];
                bu[i] = dub[0];
            }
        else if (! dempty)
        {
            // Sparse bounds are placed by row-major position; unlisted rows keep 0 on both sides.
            // Example: shape {2,3} entry (1,1) lands on row 4.
            if (dsparsity != null)
            {
                int[] coffset = new int[rnd];
                coffset[rnd-1] = 1;
                for (int i = 1; i < rnd; ++i)
                    coffset[rnd-i-1] = coffset[rnd-i] * ri32[rshpp+rnd-i];

                for (int i = 0, iend = dlb.length; i < iend; ++i)
                {
                    int place = 0;
                    for (int di = 0; di < rnd; ++di)
                        place += coffset[di]*dsparsity[i][di];
                    bl[place] = dlb[i];
                    bu[place] = dub[i];
                }
            }
            else
                for (int i = 0, iend = X; i < iend; ++i)
                {
                    // Dense bounds are copied row by row.
                    bl[i] = dlb[i];
                    bu[i] = dub[i];
                }
        }

        task_con_putboundlist_ra(sub, bl, bu);

        // Without code, each row's range starts and ends at the same position, so it is empty.
        if (rncodeatom == 0)
        {
            for (int i = 0; i < rnelm; ++i)
            {
                natconmap_coderowptrb[sub[i]] =
                    natconmap_codeatomtop;
                natconmap_coderowptre[sub[i]] =
                    natconmap_codeatomtop;
            }
        }
        else
        {
            boolean numeric = true;
            int pnza = 0, 
                pnzel = 0;
            // Count non-zeros whose code is not a single atom of kind 10 or 2
            for (int i = 0; i < rnelm; ++i)
            {
                int ptrb = ri32[rptrp+i],
                    ptre = ri32[rptrp+i+1];
                for (int j = ptrb; j < ptre; ++j)
                {
                    int j_ptrb = ri32[coderowptrp+j],
                        j_ptre = ri32[coderowptrp+j+1];
                     
                    if (j_ptre - j_ptrb != 1
                        || (rs.i32[codep+ri32[coderowptrp+j]] != 10 
                            && rs.i32[codep+ri32[coderowptrp+j]] != 2))
                    {
                        ++pnza;
                        pnzel += j_ptre - j_ptrb;
                    }
                }
            }

            // Tops read before natconmap_codealloc advances them; both passes must select the same
            // entries.
            int atomidx = natconmap_codeatomtop,
                nzidx   = natconmap_codenztop;
            natconmap_codealloc(pnza,pnzel);
            for (int i = 0; i < rnelm; ++i)
            {
                natconmap_coderowptrb[sub[i]] = nzidx;
                // Rows with nothing to store still get an empty range at nzidx.
                if (pnza > 0)
                {
                    int ptrb = ri32[rptrp+i],
                        ptre = ri32[rptrp+i+1];
                    for (int j = ptrb; j < ptre; ++j)
                    {
                        int j_ptrb = ri32[coderowptrp+j], 
                            j_ptre = ri32[coderowptrp+j+1];
                        if (j_ptre - j_ptrb != 1 || (rs.i32[codep+ri32[coderowptrp+j]] != 10 && rs.i32[codep+ri32[coderowptrp+j]] != 2)) 
                        {
                            for (int k = j_ptrb; k < j_ptre; ++k)
                            {
                                natconmap_code[atomidx]   = rs.i32[codep+k];
                                natconmap_cconst[atomidx] = rs.f64[cconstp+k];
                                ++atomidx;
                            }

                            natconmap_codeptr[nzidx+1] = atomidx;
                            natconmap_codenidx[nzidx]  = ridxs[ridxp+j];
                            numeric &= ridxs[ridxp+j] >= 0;
                            ++nzidx;
                        }
                    }
                }
                natconmap_coderowptre[sub[i]] = nzidx;
            }
            natconmap_numparameterized += pnza;

            if (!numeric)
                throw new privelix.fusion.ParameterError("Expression contains parameterized SDP non-zero");
        }

        int[] cshape = new int[rnd];

        for (int i = 0; i < rnd; ++i)
            cshape[i] = ri32[rshpp + i];

        // Stored by block id; the name is registered under that id.
        RangedConstraint con = new RangedConstraint(this,name,cshape,sub,conid); 
        this.cons[conid] = con;
        if (name.length() > 0)
            con_map.setItem(name,conid);

        return con; 
    }

    /**
     * Writes the rows subj from rs. Linear entries go through task_putarowlist, with newslack[i]
     * appended at -1 when given. Leading semidefinite entries are grouped per bar variable into
     * symmetric matrices and attached with task_putbararowlist.
     */
    private void putarows(int[] subj,
                          WorkStack rs,
                          int nelm, int nnz, int rptrp, int ridxp, int rcofp, int[] newslack)
    {
        int[] ri32 = rs.i32;
        long[] ridxs = rs.i64;
        double[] rcof  = rs.f64;

        // nbarelm counts the leading semidefinite elements, nbarterm the groups (one per bar
        // variable run) and nelmrow the remaining linear entries.
        int nbarelm  = 0,
            nbarterm = 0,
            nelmrow = 0;

        // Leading negative indices in each row refer to semidefinite variable entries,
        // grouped into one term per semidefinite variable
        for (int i = 0; i < nelm; ++i)
        {
            // Example: a row starting with -1 and -2 on one bar variable and -5 on another yields
            // two terms.
            int b_ptr = ri32[rptrp+i],
                e_ptr = ri32[rptrp+i+1];
            int j = b_ptr; 
            while (j < e_ptr && ridxs[ridxp+j] < 0)
            {
                int k = j;
                ++j;           
                int vidx = (int)(-ridxs[ridxp+k]-1);
                int bvidx = natbarvar_idx[vidx];
                while (j < e_ptr && ridxs[ridxp + j] < 0 && bvidx == natbarvar_idx[(int)(-ridxs[ridxp+j]-1)])
                    ++j;

                ++nbarterm; 
            }
            
            nbarelm  += j - b_ptr;
            nelmrow += e_ptr - j;
        }

        // Sized with one spare slot per row, plus one more per row when slack columns are added.
        int nz = nelmrow + nelm;

        if (newslack != null)
            nz += nelm;

        // rptr is a prefix array: row i spans rptr[i] to rptr[i+1].
        long[] rptr = new long[subj.length+1]; 
        int[]    sub  = new int[nz];
        double[] cof  = new double[nz];

        // Each row gets its linear entries followed by its slack column at -1, the form expression
        // minus slack.
        if (newslack != null)
        {
            for (int i = 0, nzi = 0, iend = nelm; i < iend; ++i)
            {
                int nzrowi = 0;
                int b_ptr = ri32[rptrp+i],e_ptr = ri32[rptrp+i+1];
                for (int j = b_ptr; j < e_ptr; ++j)
                {
                    if (ridxs[ridxp+j] >= 0)
                    {
                        sub[nzi+nzrowi] = (int)ridxs[ridxp+j];
                        cof[nzi+nzrowi] = rcof[rcofp+j];
                        ++nzrowi;
                    }
                }

                sub[nzi+nzrowi] = newslack[i];
                cof[nzi+nzrowi] = -1.0;
                ++nzrowi;

                rptr[i+1] = rptr[i] + nzrowi; 
                
                nzi += nzrowi;
            }
        }
        else
            for (int i = 0, nzi = 0, iend = nelm; i < iend; ++i)
            {
                int nzrowi = 0;
                int b_ptr = ri32[rptrp+i],e_ptr = ri32[rptrp+i+1];
                for (int j = b_ptr; j < e_ptr; ++j)
                {
                    if (ridxs[ridxp+j] >= 0)
                    {
                        sub[nzi+nzrowi] = (int)ridxs[ridxp+j];
                        cof[nzi+nzrowi] = rcof[rcofp+j];
                        ++nzrowi;
                    }
                }

                rptr[i+1] = rptr[i] + nzrowi; 
                
                nzi += nzrowi;
            }

        task_putarowlist(subj,rptr,sub,cof);

        // Each group becomes one symmetric matrix: rows from natbarvar_i, columns from
        // natbarvar_j, values from the coefficients.
        if (nbarterm > 0)
        {
            long[] barptr = new long[subj.length+1];
            int[] barsubj = new int[nbarterm];
            int[] barsubk = new int[nbarterm];
            long[] barvlen = new long[nbarterm];
            int ii = 0,
                rp = 0;
            int[] loci = new int[nbarelm];
            int[] locj = new int[nbarelm];
            double[] locval = new double[nbarelm];

            for (int i = 0,iend = subj.length; i < iend; ++i)
            {
                int b_ptr = ri32[rptrp + i], e_ptr = ri32[rptrp + i + 1];
                int j = b_ptr;

                while (j < e_ptr && ridxs[ridxp+j] < 0)
                {
                    int k = j;
                    int vidx = natbarvar_idx[(int)(-ridxs[ridxp+k]-1)];

                    while (j < e_ptr && ridxs[ridxp + j] < 0 && vidx == natbarvar_idx[(int)(-ridxs[ridxp+j]-1)])
                    {
                        loci[ii] = natbarvar_i[(int)(-ridxs[ridxp+j]-1)];
                        locj[ii] = natbarvar_j[(int)(-ridxs[ridxp+j]-1)];

                        // Off-diagonal values are halved since the symmetric matrix carries them
                        // at both (i,j) and (j,i).
                        if (loci[ii] == locj[ii])
                            locval[ii] = rcof[rcofp+j];
                        else
                            locval[ii] = 0.5*rcof[rcofp+j];

                        ++ii;
                        ++j;
                    }

                    barsubj[rp] = vidx;
                    // Each term records its bar variable, that variable's dimension and its
                    // element count.
                    barsubk[rp] = natbarvar_dim[vidx];
                    barvlen[rp] = j-k; 
                    ++rp;
                }

                barptr[i + 1] = rp;
            }

            // Only the first returned index is kept; it is passed as symbeg, where
            // task_putbararowlist starts reading the row terms.
            int symbeg = (int)task_appendsymmatlist(barsubk,barvlen,loci,locj,locval)[0];

            task_putbararowlist(subj,barptr,barsubj,symbeg);
        }

    }


  /** 
   * Shared workspace stacks used while evaluating expressions.
   * */



  

  /****************************************************************************
   * Constraints
   ***************************************************************************/

  /**
   * Create a new semidefinite constraint in the model. If the name is
   * non-empty, the constraint is registered under that name.
   * 
   * @param name Name of the constraint.
   * @param expr The constrained expression.
   * @param dom The domain.
   * @return Returns a reference to the constraint.
   */
  private Constraint constraint_(String name, Expression expr, PSDDomain dom)
  {
    // Creates semidefinite rows: one row per lower-triangle entry of each matrix, each tied to a
    // new bar variable by a fixed-zero row of the form expression minus matrix entry. Slack
    // encodings are recorded so duals and values can be read back.
    if (name.length() > 0 && hasConstraint(name)) throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    // The shape is taken from the expression before evaluation, for the domain check and axis
    // choice.
    int[] sh = expr.getShape();
    if (dom.shape != null)
    {
        if (!Set.match(sh,dom.shape)) 
            throw new DimensionError("Mismatching expression and domain");
    }

    int dim1, dim2;
    boolean transpose;
    // transpose is true when conedim1 < conedim2, and dim1 <= dim2 always holds afterwards;
    // without axes the last two are used.
    if (dom.axisIsSet)
    {
        transpose = dom.conedim1 < dom.conedim2;
        dim1 = transpose ? dom.conedim1 : dom.conedim2; 
        dim2 = transpose ? dom.conedim2 : dom.conedim1;
    }
    else
    {
        transpose = true; 
        dim1 = sh.length-2;
        dim2 = sh.length-1;
    }

    // Both axes must lie in the shape and be the same size.
    if (!(dim2 < sh.length) || sh[dim1] != sh[dim2])
        throw new DimensionError("Mismatching expression and domain");

    // Only IsSymPSD symmetrizes the expression before its dense lower triangle is taken. Other
    // keys use the lower triangle as it stands. The triangle is the domain's: row axis conedim1.
    ExprOptimizeCode opt = new ExprOptimizeCode(new ExprCompress(new ExprDenseTril(transpose ? dim1 : dim2,transpose ? dim2 : dim1,dom.key == PSDKey.IsSymPSD ? 
                                                                                   new ExprSymmetrize(dim1,dim2,expr) :
                                                                                   expr)));
    // Evaluates the dense lower triangle onto rs.
    opt.eval(rs,ws,xs);


    int [] i32     = rs.i32;
    long[] i64   = rs.i64;
    double[] f64 = rs.f64;

    int nd         = rs.nd;
    int nelem      = rs.nelem;
    int nnz        = rs.nnz;
    boolean hassp  = rs.hassp; 
    int ncodeatom  = rs.ncodeatom;


    int ptr_base     = rs.ptr_base;
    int nidxs_base   = rs.nidxs_base;

    int cof_base     = rs.cof_base;

    int codeptr_base = rs.codeptr_base;
    int code_base    = rs.code_base;
    int cconst_base  = rs.cconst_base;

    // Allocate constraints
    int vard = sh[dim2];
    // Example: shape {2,3,3} with matrix axes 1 and 2 gives 6*2 = 12 rows.
    int ptrlen = (vard*(vard+1)/2); 
    for (int k = 0; k < nd; ++k) if (k != dim1 && k != dim2) ptrlen *= sh[k]; 

    int coni = natconmap_alloc(ptrlen); 
    int[] ptr = new int[ptrlen];
    natconmap.get(coni,ptr,0);

    // Linear coefficients are written first; the matrix terms come next.
    putarows(ptr,rs,nelem,nnz,ptr_base,nidxs_base,cof_base,null);

    xs.clear();

    // Create variable
    int[] vardims = new int[]{1,1,1,1,1};
    // The shape is folded into five parts: before dim1, dim1, between, dim2, after.
    for (int k = 0; k < dim1; ++k) vardims[0] *= sh[k];
    vardims[1] = sh[dim1];
    for (int k = dim1+1; k < dim2; ++k) vardims[2] *= sh[k];
    vardims[3] = sh[dim2];
    for (int k = dim2+1; k < nd; ++k)   vardims[4] *= sh[k];



    int[] barstride = new int[5];
    barstride[4] = 1;
    for (int i = 1; i<5; ++i)
        barstride[5-i-1] = barstride[5-i]*vardims[5-i];

    // barbnd is all zeros, the right-hand side for every row.
    double[] barbnd = new double[ptrlen]; 


    // Only the branch with hassp set builds the constraint; otherwise UnexpectedError is thrown.
    if (hassp)
    {
        for (int i = 0; i < nelem; ++i)
            barbnd[i] = 0;
        // Constrain to zero
        task_con_putboundlist_fx(ptr,barbnd);

        // One bar variable of size td for each combination of the non-matrix axes.
        int tn = vardims[0]*vardims[2]*vardims[4];
        int td = vardims[1];
        int barvari = natbarvarmap_alloc(tn,td);
        int[] barvaris = new int[vardims[0]*vardims[2]*vardims[4]];
        natbarvarmap_get(barvari,barvaris);

        // One unit selector matrix per lower-triangle position. Its coefficient is -1 on the
        // diagonal and -0.5 off it, so each row reads expression minus matrix entry. Diagonal
        // positions are i(i+1)/2-1 for i = 1..td: 0, 2, 5 when td is 3.
        int[] symdim = new int[td*(td+1)/2];
        for (int i = 0; i < symdim.length; ++i) symdim[i] = td;

        long[] symval = new long[td*(td+1)/2];
        for (int i = 0; i < symval.length; ++i) symval[i] = 1;

        
        int[] symi = new int[td*(td+1)/2];
        int[] symj = new int[td*(td+1)/2];

        double[] symcof = new double[td*(td+1)/2];

        for (int i = 0; i < symcof.length; ++i) symcof[i] = -0.5;
        for (int i = 1; i <= td; ++i)
            symcof[i*(i+1)/2-1] = -1;
        
        // Positions are numbered row by row through the lower triangle, matching the index used
        // for barval below.
        int symk = 0;
        for (int i = 0; i < td; ++i)
            for (int j = 0; j <= i; ++j) 
            {
                symi[symk] = i; symj[symk] = j; 
                ++symk;
            }
        // symval now holds the task's indices of the appended matrices.
        symval = task_appendsymmatlist(symdim,symval,symi,symj,symcof);

        // Append all elements
        int row = 0;
        int[] barij  = new int[ptrlen];
        long[] barval = new long[ptrlen];
        
        // Rows are produced in the same nested order as the evaluated expression elements, so row
        // r lines up with element r.
        if (transpose)
        { 
            for (int k = 0; k < vardims[0]; ++k)
            for (int i = 0; i < vardims[1]; ++i)
            for (int j = 0; j < vardims[2]; ++j)
            for (int l = 0; l <= i; ++l)
            for (int m = 0; m < vardims[4]; ++m)
            {
                // Picks the selector for (i,l) and the bar variable of this (k,j,m) combination.
                barval[row] = symval[i*(i+1)/2+l];
                barij[row] = barvaris[(k*vardims[2]+j)*vardims[4]+m];
                // Each row records its slack as a negative code, -(position)-1, where position is
                // the bar variable's start plus the offset of (i,l) in its lower triangle stored
                // column by column. The -1 keeps position 0 negative (it becomes -1). Example: i=2,
                // l=1 in a 3x3 matrix gives offset 4.
                natconmap_slackidx[ptr[row]] = -(natbarvar_ptr[barij[row]]+l*(2*vardims[1]-l+1)/2+i-l)-1;
                ++row;
            } 
        }
        else
        { 
            for (int k = 0; k < vardims[0]; ++k)
            for (int i = 0; i < vardims[1]; ++i)
            for (int j = 0; j < vardims[2]; ++j)
            for (int l = i; l <  vardims[1]; ++l)
            for (int m = 0; m < vardims[4]; ++m)
            {
                // Mirror case: position (l,i) with l >= i, and the offset follows column i, row l.
                barval[row] = symval[l*(l+1)/2+i];
                barij[row] = barvaris[(k*vardims[2]+j)*vardims[4]+m];
                natconmap_slackidx[ptr[row]] = -(natbarvar_ptr[barij[row]]+i*(2*vardims[1]-i+1)/2+l-i)-1;
                ++row;
            } 
        }
        // Each row gets its selector matrix on its bar variable; type -(barvari+1) marks the block
        // as semidefinite.
        task_putbaraijlist(ptr, barij, barval);
        natconmap_type[coni] = -(barvari+1);

        // Code storage below is the same as in the other creators, indexed through ptr.
        if (ncodeatom == 0)
        {
            for (int i = 0; i < nelem; ++i)
                natconmap_coderowptrb[ptr[i]] = natconmap_coderowptre[ptr[i]] = natconmap_codeatomtop;
        }
        else
        {
            boolean isexp = true;
            int num = 0;
            int numatom = 0;

            // Count the code entries to store: all but single atoms with opcode 10 or 2
            for (int j = 0; j < nelem; ++j)
            for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    numatom += i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi];
                    ++num;
                }



            final int prevcodentztop   = natconmap_codenztop;
            final int prevcodeatomtop   = natconmap_codeatomtop;


            natconmap_codealloc(num,numatom);


            int atom_top = prevcodeatomtop;
            int nz_top   = prevcodentztop;


            for (int j = 0; j < nelem; ++j)
            { 
              natconmap_coderowptrb[ptr[j]] = nz_top;

              for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    for (int ati = i32[codeptr_base+nzi]; ati < i32[codeptr_base+nzi+1]; ++ati)
                    {
                        natconmap_code[atom_top] = i32[code_base+ati];
                        natconmap_cconst[atom_top] = f64[cconst_base+ati];
                        ++atom_top;
                    }
                    natconmap_codeptr[1+nz_top] = atom_top;

                    natconmap_codenidx[nz_top] = i64[nidxs_base+nzi];
                    
                    isexp &= i64[nidxs_base+nzi] >= 0;
                    ++nz_top;
                }

              natconmap_coderowptre[ptr[j]] = nz_top;
            }  
            natconmap_numparameterized += num;

            if (!isexp) throw new ParameterError("Expression contains parameterized SDP non-zero");
        }

    }
    else
    {
        throw new UnexpectedError("Unexpected case!");
    }

    // slacki snapshots the row encodings for the constraint object.
    long[] slacki = new long[ptrlen];

    for (int i = 0; i < slacki.length; ++i)
      slacki[i] = natconmap_slackidx[ptr[i]];


    // Stored by block id; the name is registered under that id.
    PSDConstraint con = new PSDConstraint(this,name,coni,sh,transpose ? dim1 : dim2,transpose ? dim2 : dim1,slacki,ptr);
    cons[coni] = con;
    if (name.length()>0) con_map.setItem(name,coni);

    return con;
  }

  private Constraint constraint_(String name, Expression expr, LinPSDDomain dom)
  {
    // Creates rows tying each element of the expression to a packed lower-triangle entry of new
    // bar variables, through fixed-zero rows of the form expression minus entry. Parameterized
    // entries are stored as in the other creators.
    if (name.length() > 0 && hasConstraint(name)) throw new NameError(new privelix.fusion.Utils.StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());

    ExprDense eopt = new ExprDense(new ExprOptimizeCode(new ExprCompress(expr)));
    eopt.eval(rs,ws,xs);

    int [] i32     = rs.i32;
    long[] i64   = rs.i64;
    double[] f64 = rs.f64;

    int nd         = rs.nd;
    int nelem      = rs.nelem;
    int nnz        = rs.nnz;
    int ncodeatom  = rs.ncodeatom;

    int shape_base   = rs.shape_base;

    int ptr_base     = rs.ptr_base;
    int nidxs_base   = rs.nidxs_base;

    int cof_base     = rs.cof_base;
    
    int codeptr_base = rs.codeptr_base;
    int code_base    = rs.code_base;
    int cconst_base  = rs.cconst_base;

    int[] shape = new int[nd]; 
    for (int i = 0; i < shape.length; ++i) shape[i] = i32[shape_base+i];


    if (dom.shape != null) { if (!Set.match(shape,dom.shape)) throw new DimensionError("Mismatching expression and domain"); }

    int nelems     = 1;
    for (int i = 0; i < nd; ++i) nelems *= shape[i];

    // The cone axis comes from the domain only when it carries a shape; otherwise it is the last
    // axis.
    int conedim    = dom.shape != null ? dom.conedim : shape.length-1; 

    // Same packed-size solve as variable_ for LinPSDDomain. Example: 6 gives n = 3.
    int n = (int)((Tools.sqrt(1+8*shape[conedim])-1)/2);

    if (n*(n+1)/2 != shape[conedim]) throw new DimensionError("Invalid size for semidefinite variable");


    // barlen is the product of the axes before the cone axis and barvardim the product after it.
    int barlen = 1;
    for (int i = 0; i < conedim; ++i) barlen *= shape[i];
    int barvardim = 1;
    for (int i = conedim+1; i < shape.length; ++i) barvardim *= shape[i];

    // One row per element.
    int ptrlen    = nelems; 
    // Allocate constraints 
    int coni      = natconmap_alloc(ptrlen); 
    int[] ptr     = new int[ptrlen];
    
    natconmap.get(coni,ptr,0);

    putarows(ptr,rs,nelem,nnz,ptr_base,nidxs_base,cof_base,null);

    int numvar      = barlen*barvardim;
    // One bar variable per combination of the surrounding axes.
    int barvari     = natbarvarmap_alloc(numvar,n);
    int barvaris[]  = new int[barvardim*barlen];
    natbarvarmap_get(barvari,barvaris);

    // The bar variables belong to the constraint, so no variable object is recorded.
    barvars[barvari] = null;

    // Variable

    int[] symdim = new int[nelems];
    // One symmetric matrix per row, each a single entry.
    for (int i = 0; i < symdim.length; ++i) symdim[i] = n;

    long[] symval = new long[nelems];
    for (int i = 0; i < symval.length; ++i) symval[i] = 1;

    double[] symcof = new double[nelems];

    int[] symi = new int[nelems];
    int[] symj = new int[nelems]; 


    int[] barij = new int[nelems];
    
    int row = 0;
    // Rows are filled in order l, then i, then j >= i, then k, so the expression must lay out its
    // elements in that order. symk is the column-by-column packed position matching natbarvar_ptr.
    // Example for n 2: (0,0) gives 0, (1,0) gives 1, (1,1) gives 2.
    for (int l = 0; l < barlen; ++l)
    {
      // Position of the (j,i) entry in the packed lower triangle
      int symk = 0;
      for (int i = 0; i < n; ++i)
        for (int j = i; j < n; ++j)
        {
          for (int k = 0; k < barvardim; ++k)
          { 
            barij[row] = barvaris[l*barvardim+k];
            symi[row] = j;
            symj[row] = i;
            // -1 on the diagonal and -0.5 off it, as in the PSD constraint.
            symcof[row]   = (i == j) ? -1.0 : -0.5;
            natconmap_slackidx[ptr[row]] = -(natbarvar_ptr[barvaris[l*barvardim+k]]+symk)-1;

            ++row;
          }
          ++symk;
        }
    }

    // Type -(barvari+1) marks the block as semidefinite.
    natconmap_type[coni] = -(barvari+1);

    // Record block and position of each constraint row
    for (int _l = 0; _l < ptr.length; ++_l) { natconmap_blockid[ptr[_l]] = coni; natconmap_idx[ptr[_l]] = _l; }

    // Matrices are appended first so their task indices can be attached to the rows; the rows are
    // then fixed at zero.
    symval = task_appendsymmatlist(symdim,symval,symi,symj,symcof);
    task_putbaraijlist(ptr,barij,symval);
    double[] barbnd = new double[ptrlen]; 
    task_con_putboundlist_fx(ptr,barbnd);

    // Code storage follows the same two-pass pattern as the PSD constraint.
    if (ncodeatom == 0)
    {
        for (int i = 0; i < nelem; ++i)
            natconmap_coderowptrb[ptr[i]] = natconmap_coderowptre[ptr[i]] = natconmap_codeatomtop;
    }
    else
    {
        boolean isexp = true;
        int num = 0;
        int numatom = 0;

        // Count the code entries to store: all but single atoms with opcode 10 or 2
        for (int j = 0; j < nelem; ++j)
            for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
                if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                    || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                        && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
                {
                    numatom += i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi];
                    ++num;
                }


        final int prevcodentztop   = natconmap_codenztop;
        final int prevcodeatomtop   = natconmap_codeatomtop;

        natconmap_codealloc(num,numatom);

        int atom_top = prevcodeatomtop;
        int nz_top   = prevcodentztop;


        for (int j = 0; j < nelem; ++j)
        { 
          natconmap_coderowptrb[ptr[j]] = nz_top;

          for (int nzi = i32[ptr_base+j]; nzi < i32[ptr_base+j+1]; ++nzi)
            if (i32[codeptr_base+nzi+1]-i32[codeptr_base+nzi] != 1 
                || (i32[code_base+i32[codeptr_base+nzi]] != 10 
                    && i32[code_base+i32[codeptr_base+nzi]] != 2 ))
            {
                for (int ati = i32[codeptr_base+nzi]; ati < i32[codeptr_base+nzi+1]; ++ati)
                {
                    natconmap_code[atom_top] = i32[code_base+ati];
                    natconmap_cconst[atom_top] = f64[cconst_base+ati];
                    ++atom_top;
                }
                natconmap_codeptr[1+nz_top] = atom_top;

                natconmap_codenidx[nz_top] = i64[nidxs_base+nzi];
                isexp &= i64[nidxs_base+nzi] >= 0;
                ++nz_top;
            }

          natconmap_coderowptre[ptr[j]] = nz_top;
        }

        natconmap_numparameterized += num;
        
        if (!isexp) throw new ParameterError("Expression contains parameterized SDP non-zero");
    }

    // slacki snapshots the row encodings for the constraint object.
    long[] slacki = new long[ptrlen];
  
    for (int i = 0; i < slacki.length; ++i)
      slacki[i] = natconmap_slackidx[ptr[i]];

    // Stored by block id; the name is registered under that id.
    LinearPSDConstraint con = new LinearPSDConstraint(this,name,coni,shape,conedim,ptr,slacki);

    cons[coni] = con;

    if (name.length()>0) con_map.setItem(name,coni);

    return con;
  }



  /**
   * Static, answered by the environment.
   */
  public static String getVersion()
  { return BaseModel.env_getversion();  }

  // @function hasParameter
  // @param : name
  // Check if the model has a parameter with some given name.

  public boolean hasParameter(String name)
  {
    // The has* checks test name registration only; unnamed items are never found.
    return par_map.hasItem(name);
  }

  // @function hasConstraint
  // @param : name
  // Check if the model has a constraint with some given name.
 
  public boolean hasConstraint(String   name)
  {
    return  ( con_map.hasItem(name) ); 
  }

  // @function hasVariable
  // @param : name
  // Check if the model has a variable with some given name.

  public boolean hasVariable(String   name)
  {
    return var_map.hasItem(name) ;
  }

  // @function getParameter
  // @param : name
  // Obtain a reference to a parameter object. If a parameter with some given
  // name does not exist, a null reference is returned.
  public Parameter getParameter(String   name)
  {
    // Only named parameters can be found; unnamed ones are not in the table.
    return par_map.hasItem(name) ? parameters[par_map.getItem(name)] : null;
  }
    
  // @function getConstraint
  // @param : idx
  // Obtain a reference to a constraint with some given index.
    
  // Output:
  // Reference to the indexed constraint. If a constraint is not present, a null reference is returned.

  public Constraint getConstraint(int idx)
  {
    // idx is a constraint block id; freed blocks and slack blocks yield null.
    return cons[idx] ;
  }

  // @function getConstraint
  // @param : name
  // Obtain a reference to a constraint with some given name.

  // Output:
  // Reference to the named constraint. If a constraint is not present, a null reference is returned.
  public Constraint getConstraint(String name)
  {
    // Names map to block ids, so the lookup goes through cons.
    if (con_map.hasItem(name))
      return cons[con_map.getItem(name)];
    else
      return null;
  }
    
  // @function getVariable
  // @param : index
  // Obtain a reference to a variable with some given index.

  // Output:
  // Reference to the indexed variable. If a variable is not present, a null reference is returned.

  public Variable getVariable(int index)
  {
    // index is a variable block id; semidefinite variables are not reachable this way.
    return vars[index];
  }
    
  // @function getVariable
  // @param : name
  // Obtain a reference to a variable with some given name.

  // Output:
  // Reference to the named variable. If a variable is not present, a null reference is returned.

  public Variable getVariable(String name)
  {
    // Negative entries encode bar blocks as -(id+1). Example: -1 returns barvars[0].
    if (var_map.hasItem(name))
    {
      int item = var_map.getItem(name);
      if (item < 0)
        return barvars[-(item+1)];
      else
        return vars[item];
    }
    else
      return null;
  }
    
  // @function getName 
  // Obtain the model name.
    
  // Output
  // The model name.
  public String getName()
  {
    // The name given at construction.
    return model_name; 
  }
    
    // @member parameterValue
    // @param idx A list indexes of parameter cells whose values are requested.
    // Obtain the value of a list of parameter cells. All the parameters have
    // to come from the same model. The result is returned as a vector of double.
    protected double[] getParameterValue(int[] idx)
    {
        // idx holds cell indices into param_value, the runs handed out by parameter_unchecked.
        double[] value = new double[idx.length];
        for (int j = 0; j < idx.length; ++j)
        {
            value[j] = param_value[idx[j]];
        }
        return value;
    }

    // @member setParameterValue
    // @param idx A list indexes of parameter cells whose values are to be changed.
    // @param value A vector of new parameter values.
    // Set the value of a list of parameter cells to a given list of values. All the parameters have
    // to come from the model.
    protected void setParameterValue(int[] idx, double[] value)
    {
      // New values reach the task only at the next flush_parameters, through solve, writeTask or
      // flushParameters.
      for (int j = 0; j < idx.length; ++j)
        param_value[idx[j]] = value[j];
    }

    @Override
    public Model clone()
    {
      // A deep copy through the private copy constructor.
      return new Model(this);
    }
    
    private Constraint constraint_(String name,   
				   Expression expr, ConeDomain dom)
  {
    
    // Creates a conic constraint. A block of free slack columns is placed in native cones along
    // the cone axis, and each expression element gets a fixed-zero row of the form expression
    // minus slack. Type codes and slack encodings link the rows to the slacks.
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError ("Duplicate constraint name '" + name + "'");
    
    // Integer domains are rejected for constraints.
    if (dom.int_flag)
      throw new DomainError ("Integer domain not allowed in a constraint");
  
    // Result on rs, popped before its layout fields are read.
    new ExprDense(new ExprOptimizeCode(new ExprCompress(expr))).eval(rs,ws,xs);
    
    rs.pop_expr();

    final int [] i32 = rs.i32; 
    final long[] i64  = rs.i64;
    final double[] f64  = rs.f64;

    final int nd = rs.nd;
    final int shape_base    = rs.shape_base ;
    final int nelem         = rs.nelem ;
    final int nnz           = rs.nnz ;
    final int ncodeatom     = rs.ncodeatom ;
    final int ptr_base      = rs.ptr_base ;
    final int nidxs_base    = rs.nidxs_base ;
    final int cof_base      = rs.cof_base ;
    final int codeptr_base  = rs.codeptr_base ;
    final int code_base     = rs.code_base ;
    final int cconst_base   = rs.cconst_base ;
    
    // Shape copied out of the stack, which later evaluations overwrite.
    int[] shape  = Arrays.copyOfRange(i32,shape_base,shape_base+nd) ;
    
    if (dom.shape != null && !Set.match(shape,dom.shape))
      throw new DimensionError ("Mismatching expression and domain");
      
    // The cone axis defaults to the last axis.
    final int axisidx  = dom.axisIsSet() ? dom.getAxis() : nd-1;
    final int axissize = shape[axisidx];
    
    // outer is the product of the axes before the cone axis and inner the product after it.
    // Example: shape {4,3,5} with axis 1 gives outer 4, inner 5 and 20 cones of size 3.
    int inner = 1;
    int outer = 1;
    int size  = 1;
    for (int i = 0; i < nd; ++i)
      size *= shape[i];
    
    for (int i = 0; i   < axisidx; ++i) outer *= shape[i];
    for (int i = axisidx+1; i < nd; ++i) inner *= shape[i];
    
    int nconerows = outer*inner;

    // Size limits per cone type, the same as in the conic variable_.
    if      (dom.key == QConeKey.InQCone && axissize < 2)
      throw new DimensionError ("Invalid size (" + axissize + ") for quadratic cone");
    else if (dom.key == QConeKey.InRotatedQCone && axissize < 3)
      throw new DimensionError ("Invalid size (" + axissize + ") for rotated quadratic cone");
    else if (dom.key == QConeKey.InPExpCone && axissize != 3)
      throw new DimensionError ("Invalid size (" + axissize + ") for exponential cone");
    else if (dom.key == QConeKey.InPPowCone && axissize < 2)
      throw new DimensionError ("Invalid size (" + axissize + ") for power cone");
    else if (dom.key == QConeKey.InDExpCone && axissize != 3)
      throw new DimensionError ("Invalid size (" + axissize + ") for dual exponential cone");
    else if (dom.key == QConeKey.InDPowCone && axissize < 2)
      throw new DimensionError ("Invalid size (" + axissize + ") for dual power cone");
	
    // allocate cone variables
    int varidx = natvarmap_alloc(size);
    // vidxs are the slack columns, one per element in row-major order.
    int[] vidxs = new int[size];
    natvarmap.get(varidx,vidxs,0);

    // One native cone per outer*inner position.
    int coneidx = natconemap_alloc(nconerows);

    // create cone variables

    for (int ii = 0; ii < size; ++ii)
      natvarmap_idx[ vidxs[ii] ] = varidx;
    // The slacks are free; the cones alone restrict them.
    task_var_putboundlist_fr(vidxs);
    
    int[] conevars;

    // Same regrouping as the conic variable_, so each cone's slack columns are adjacent.
    if (axisidx < shape.length-1)
    {  
      // reorder the variables so that each cone's members are contiguous
      conevars = new int[vidxs.length];
      int p = 0;
      for (int i0 = 0; i0 < outer;       ++i0)
	    for (int i1 = 0; i1 < inner;   ++i1)
          for (int i2 = 0; i2 < axissize; ++i2)
            conevars[p++] = vidxs[(i0*axissize + i2)*inner + i1];
    }
    else
      conevars = vidxs;

    int[] coneidxs = new int[nconerows];
    natconemap.get(coneidx,coneidxs,0);
    
    // Cone size is recorded per cone block.
    natconemap_dim [coneidx]  = axissize ;
    if      (dom.key == QConeKey.InQCone)
    {
      task_put_quadcones(coneidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InRotatedQCone)
    {
      task_put_rquadcones(coneidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InPExpCone)
    {
      task_put_pexpcones(coneidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InPPowCone)
    {
      double[] power = new double[nconerows]; Arrays.fill(power,0,nconerows,dom.alpha);
      task_put_ppowcones(coneidxs, axissize, nconerows, conevars, power);
    }
    else if (dom.key == QConeKey.InDExpCone)
    {
      task_put_dexpcones(coneidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InDPowCone)
    {
      double[] power = new double[nconerows]; Arrays.fill(power,0,nconerows,dom.alpha);
      task_put_dpowcones(coneidxs, axissize, nconerows, conevars, power);
    }
    else 
      throw new UnexpectedError("Internal error: Invalid cone type");
    
    // The slack block has no variable object of its own.
    vars[ varidx ] = null;
    
    // One row per element, so row i pairs with slack vidxs[i].
    int rowidx   = natconmap_alloc(size);
    int[] rowidxs= new int[size];
    natconmap.get(rowidx,rowidxs,0);

    // Type varidx+6 links the row block to its slack block.
    natconmap_type[rowidx] = varidx + 6;
    // Stored as column+1, so a slack in column 0 still reads as positive.
    for (int i = 0; i < size; ++i)
      natconmap_slackidx[rowidxs[i]] = vidxs[i] + 1L;
    for (int i = 0; i < size; ++i) natconmap_blockid[rowidxs[i]] = rowidx;
    for (int i = 0; i < size; ++i) natconmap_idx   [rowidxs[i]] = i;
    double[] zeros = new double[rowidxs.length];
    // Rows are fixed at zero, forcing expression = slack.
    task_con_putboundlist_fx(rowidxs,zeros);

    // putarows adds the -1 slack entry to each row.
    putarows(rowidxs, rs, nelem,nnz,ptr_base,nidxs_base,cof_base,vidxs);

    // nonzero code part
    if (ncodeatom == 0)
    {
      // no code: empty code ranges for all rows
      for (int i = 0; i < nelem; ++i)
      {
        // Empty ranges: start and end at the same position.
        natconmap_coderowptrb[ rowidxs[i] ] = natconmap_codeatomtop;
        natconmap_coderowptre[ rowidxs[i] ] = natconmap_codeatomtop;
      }
    }
    else
    {
      // Entries that are not a single atom of opcode 10 or 2 are counted, as in the other
      // creators.
      boolean nocode = true;
      int numnz = 0, numatm = 0;
      for (int i = 0; i < nelem; ++i)
        for (int k = i32[ptr_base+i]; k < i32[ptr_base+i+1]; ++k)
          if ((i32[codeptr_base+k+1] - i32[codeptr_base+k]) == 1 &&
              (i32[code_base + i32[codeptr_base+k]] == 10 ||
               i32[code_base + i32[codeptr_base+k]] == 2))
          {
                /* non-parameterized scalar coeff */
          }
          else
          {
                /* parameterized coeff */
            numnz += 1;
            numatm += i32[codeptr_base+k+1] - i32[codeptr_base+k];
          }
    
      // Tops read before natconmap_codealloc advances them.
      int nzbase = this.natconmap_codenztop;
      int atombase = this.natconmap_codeatomtop;
      natconmap_codealloc(numnz, numatm);

      int nz = nzbase;
      int atom = atombase;
      for (int i = 0; i < nelem; ++i)
      {
        natconmap_coderowptrb[ rowidxs[i] ] = nz;
        for (int k = i32[ptr_base+i]; k < i32[ptr_base+i+1]; ++k)
          if ((i32[codeptr_base+k+1]-i32[codeptr_base+k]) == 1 &&
              (i32[code_base + i32[codeptr_base+k]] == 10 ||
               i32[code_base + i32[codeptr_base+k]] == 2))
          {
            /* non-parameterized scalar coeff */
          } 
          else
          {
            /* parameterized coeff */
            
            for (int kcode = i32[codeptr_base+k]; kcode < i32[codeptr_base+k+1]; ++kcode)
            {
              natconmap_code  [atom]   = i32[code_base + kcode];
              natconmap_cconst[atom]   = f64[cconst_base + kcode];
              atom += 1;
            }
            
            natconmap_codeptr[nz+1] = atom;
            
            natconmap_codenidx[nz  ] = i64[nidxs_base + k];
            nocode &= (i64[nidxs_base + k] >= 0);
            nz += 1;
          }
        natconmap_coderowptre[ rowidxs[i] ] = nz;
      }
      
      this.natconmap_numparameterized += numnz;
      // Thrown after the code is stored, if any stored entry is on a semidefinite element.
      if (!nocode)
      {
        throw new ParameterError ("Expression contains parameterized SDP non-zero");
      }
    }
    
    // Stored under the row block id; the name is registered under that id.
    ModelConstraint con = new ConicConstraint(this,name,dom,shape,rowidx,rowidxs,vidxs) ;
    
    cons[rowidx] = con;
    if (name .length() > 0)
      con_map.setItem(name,rowidx);
    return con ;
  }
    
    private Constraint constraint_(String name,   
				   Expression expr, LinearDomain dom)
  {
    // Creates linear rows. Coefficients come from putarows, the right-hand side from the domain,
    // and the relation key sets the bounds and type code. Parameterized entries go through
    // replace_row_code.
    if (name.length() > 0  && hasConstraint(name))
      throw new NameError ("Duplicate constraint name '" + name + "'");
    if (dom.cardinal_flag) 
      throw new DomainError ("Integer domain not allowed in a constraint");
    
    new ExprDense(new ExprOptimizeCode(new ExprCompress(expr))).eval(rs,ws,xs);
    rs.pop_expr();

    final int [] i32      = rs.i32; 

    final int nd           = rs.nd;
    final int nelem        = rs.nelem;
    final int nnz          = rs.nnz;
    final int ncodeatom    = rs.ncodeatom;

    final int shape_base   = rs.shape_base ;
    final int ptr_base     = rs.ptr_base ;
    final int nidxs_base   = rs.nidxs_base ;
    final int cof_base     = rs.cof_base ;
    final int codeptr_base = rs.codeptr_base;
    final int code_base    = rs.code_base;
    final int cconst_base  = rs.cconst_base;
    
    // Shape copied out of the stack before the rows are pushed.
    int[] shape     = Arrays.copyOfRange(i32,shape_base,shape_base+nd) ;
    
    int size = 1;
    for (int v : shape) size *= v;
    if (dom.shape != null && ! Set.match(shape,dom.shape))
      throw new DimensionError ("Mismatching expression and domain");
    // One row per element.
    int rowidx    = natconmap_alloc(size);
    int[] rowidxs = new int[size];
    natconmap.get(rowidx,rowidxs,0);
    
    // Nonzero part of mbarrows
    putarows(rowidxs, rs, nelem,nnz,ptr_base,nidxs_base,cof_base,null);

    final int[][] sp   = dom.sparsity;
    final boolean empty    = dom.empty ;
    final double[] bnd      = dom.bnd;
    final boolean scalable = dom.scalable ;
      
    double[] bndarray;
    // Without a bound array the right-hand side is all zeros; a scalable domain repeats its first
    // bound.
    if (bnd == null)
      bndarray = new double[rowidxs.length];
    else if (scalable)
    {
      bndarray = new double[rowidxs.length]; Arrays.fill(bndarray,0,bndarray.length,bnd[0]);
    }
    else
      if (sp != null)
      {
        // Sparse bounds are placed by row-major position; unlisted rows keep 0. Example: shape
        // {2,3} entry (0,2) goes to row 2.
        int[] nxt = new int[nd];
        nxt[nd-1] = 1;
        for (int i = 1; i < nd; ++i)
          nxt[nd-i-1] = nxt[nd-i] * shape[nd-i];
        
        bndarray   = new double[rowidxs.length];
        
        for (int i = 0; i < sp.length; ++i)
        {
          int idx = 0;
          for (int j = 0; j < nd; ++j)
            idx += nxt[j] * sp[i][j];
          bndarray[ idx ] = bnd[i];
        }
      }
      else if (empty)
      {
        // An empty domain gives a zero right-hand side.
        bndarray   = new double[rowidxs.length];
      }
      else
      {
        // Dense bounds are copied one per row.
        bndarray = new double[rowidxs.length];
        for (int i = 0; i < rowidxs.length; ++i)
          bndarray[i] = bnd[i];
      }
    
    for (int i = 0; i < rowidxs.length; ++i)
    {
      // Rows record their block id and no slack.
      natconmap_idx    [ rowidxs[i] ] = rowidx;
      natconmap_slackidx[ rowidxs[i] ] = 0;
    }
    
    if (dom.key == RelationKey.IsFree)
    {
      // Type codes: 1 free, 3 upper, 2 lower, 5 fixed. IsFree is tested separately from the chain
      // below.
      natconmap_type[rowidx] = 1;
      task_con_putboundlist_fr(rowidxs);
    }
    
    if (dom.key == RelationKey.LessThan)
    {
      natconmap_type[rowidx] = 3;
      task_con_putboundlist_up(rowidxs, bndarray);
    }
    else if (dom.key == RelationKey.GreaterThan)
    {
      natconmap_type[rowidx] = 2;
      task_con_putboundlist_lo(rowidxs, bndarray);
    }
    else if (dom.key == RelationKey.EqualsTo)
    {
      natconmap_type[rowidx] = 5;
      task_con_putboundlist_fx(rowidxs, bndarray);
    }
    
        
    if (ncodeatom == 0)
    {
      // no code: empty code ranges for all rows
      for (int i = 0; i < nelem; ++i)
      {
        // Empty code ranges for rows without code.
        natconmap_coderowptrb[ rowidxs[i] ] = natconmap_codeatomtop;
        natconmap_coderowptre[ rowidxs[i] ] = natconmap_codeatomtop;
      }
    }
    else
    {
      // The layout bases are passed in replace_row_code's parameter order: row pointers, column
      // indices, code pointers, opcodes, constants.
      replace_row_code(rs, rowidxs, ptr_base,nidxs_base,codeptr_base,code_base,cconst_base);
    }
    // Stored by block id; the name is registered under that id.
    LinearConstraint con   = new LinearConstraint(this,name,rowidx,shape,rowidxs);
    
    cons[rowidx] = con;
    
    if (name.length() > 0) con_map.setItem(name,rowidx);
    
    return con ;
      }
}

package privelix.fusion;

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
public class Model extends BaseModel {  

    /**
     * Copies the model. Every map array is cloned, so allocations in the copy never write into the
     * original's arrays. Variables, constraints and parameters are cloned against the new model.
     */
    private Model(Model m) {
        super(m);
        
        model_name = m.model_name;
        acceptable_sol = m.acceptable_sol;
        solutionptr = m.solutionptr;
        
        natvarmap_blockid = m.natvarmap_blockid.clone();
        natvarmap_idx = m.natvarmap_idx.clone();
        natvarmap_type = m.natvarmap_type.clone();
        natvarmap = new LinkedBlocks(m.natvarmap);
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
        if ( m.parameters == null )
            parameters = null;
        else {
            parameters = new Parameter[m.parameters.length];
            for (int i = 0; i < m.parameters.length; ++i)
                parameters[i] = m.parameters[i] != null ? m.parameters[i].clone(this) : null;
        }
        par_map = m.par_map.clone();
        param_num = m.param_num;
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
        natconmap_objcodenidx = ( m.natconmap_objcodenidx != null ) ? m.natconmap_objcodenidx.clone() : null;
        natconmap_objcodeptr = ( m.natconmap_objcodeptr != null ) ? m.natconmap_objcodeptr.clone() : null;
        natconmap_objcode = ( m.natconmap_objcode != null ) ? m.natconmap_objcode.clone() : null;
        natconmap_objcconst = ( m.natconmap_objcconst != null ) ? m.natconmap_objcconst.clone() : null;
        
        // The initial solution is not carried over into the copy.
        initsol_xx = null;
        initsol_xx_flag = null;
        bfixidx = m.bfixidx;
        
        // Work stacks are created fresh, not shared with the source model.
        rs = new WorkStack();
        ws = new WorkStack();
        xs = new WorkStack();
    }

    public Model() { this(""); }
    public Model(String name) {
        super(name, "");
    
        /* Initialize */
        model_name = name;
        acceptable_sol = AccSolutionStatus.Optimal;
        solutionptr    = SolutionType.Default;

        /* variables */
        natvarmap         = new LinkedBlocks();
        // Variable item maps start with room for 1024 items and grow on demand in natvarmap_alloc.
        natvarmap_blockid = new int[1024];
        natvarmap_idx     = new int[1024];
        natvarmap_type    = new int[1024];
        vars              = new ModelVariable[1024];
        
        /* cones */
        natconemap = new LinkedBlocks();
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
        // Start offset of the first bar variable block; block b spans ptr[b] up to ptr[b+1].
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
        natconmap_slackidx = new long[1024];
        natconmap_idx     = new int[1024];
        natconmap_type    = new int[1024];
        natconmap_coderowptrb = new int[1024];
        natconmap_coderowptre = new int[1024];
        cons = new ModelConstraint[1024];

        /* constraint names */
        con_map = new StringIntMap();

        /* parameters */
        numparameter = 0;
        parameters = null;
        par_map = new StringIntMap();
        param_num = 0;
        param_value = null;
        
        /* parameterized stuff */
        natconmap_numparameterized = 0;
        natconmap_codeatomtop      = 0;
        natconmap_codenztop        = 0;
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
        // This variable is fixed to exactly 1.0, so a constant c in an expression becomes the term
        // c times this variable. It is allocated before any user variable.
        task_var_putboundlist_fx(new int[]{bfixidx},new double[]{1.0});
        task_var_name(bfixidx, "1.0");
    
        rs = new WorkStack();
        ws = new WorkStack();
        xs = new WorkStack();
    }
    
    private WorkStack xs, ws, rs;
    
  private StringIntMap con_map;
  private ModelConstraint [] cons;
  /* Parameterized stuff */
  
  private double [] natconmap_objcconst;
  private int    [] natconmap_objcode, natconmap_objcodeptr;
  private long   [] natconmap_objcodenidx;
  
  private double  [] natconmap_cconst;
  private int     [] natconmap_code, natconmap_codeptr;
  private long    [] natconmap_codenidx;
 
  private int        natconmap_codeatomtop, natconmap_codenztop, natconmap_numparameterized;

  private double [] param_value;
  private int    param_num;
  
  private StringIntMap  par_map;
  private int       numparameter;
  private Parameter [] parameters;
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
  private ModelVariable [] barvars;
  private int    [] natbarvarmap_ptr, natbarvarmap_num;
  private int        natbarvarmap_nblock;
  private int    [] natbarvar_dim;
  private long   [] natbarvar_ptr;
  private int        natbarvar_numbarvarelm;
  private int    [] natbarvar_j, natbarvar_i, natbarvar_idx;
  
  private int    [] natvarmap_type;
  
  private int    [] natconemap_dim;
  private LinkedBlocks natconemap;
  
  private ModelVariable [] vars;
  
  private int bfixidx;
  
  // Native index
  private int    [] natvarmap_idx, natvarmap_blockid;
  private LinkedBlocks natvarmap;
    
    /* internal status */
    
    private SolutionType solutionptr;
    
    /* Options */
    
    private AccSolutionStatus acceptable_sol;
    
    /* misc */
    
    private String model_name;
    
    public static void putlicensewait(boolean w)
    {
        BaseModel.env_putlicensewait(w);
    }
    
    public static void putlicensepath(String lp)
    {
      BaseModel.env_putlicensepath(lp);
    }

    protected privelix.fusion.Utils.StringBuffer formstConstr(privelix.fusion.Utils.StringBuffer b,int[] x,int[] y) { return b ; }
    protected void connames(int[] x,String s,int[] y,long[] z) { task_format_con_names(x,s,y,z); }
    protected void varnames(int[] x,String s,int[] y,long[] z) { task_format_var_names(x,s,y,z); }
    protected void varname(int x,String s){ task_var_name(x,s); }
    
    /**
     * Writes the num consecutive task bar variable indexes of block var_id into ix, which must
     * hold at least num entries.
     */
    private void natbarvarmap_get(int var_id, int [] ix)
    {
      int ptr = natbarvarmap_ptr[var_id];
      int num = natbarvarmap_num[var_id];
    
      for(int i = 0; i < num; ++i ) ix[i] = ptr+i;
    }
    
    private void natbarvar_get(int var_id, long [] ix)
    {
      int  ptr  = natbarvarmap_ptr[var_id];
      int  num  = natbarvarmap_num[var_id];
      int  dim  = natbarvar_dim[natbarvarmap_ptr[var_id]];
      // Each block holds num symmetric matrices of the block's first dimension, stored as lower
      // triangles of dim*(dim+1)/2 entries; for example num=2, dim=3 gives 2*6 = 12 consecutive
      // element indexes, so ix must hold at least that many.
      int  nelm = num*dim*(dim+1)/2;
      long n    = natbarvar_ptr[ptr];
        
      for(int i = 0; i < nelm; ++i) ix[i] = n+i;
    }

    /**
     * Appends num bar variables of size dim x dim to the task, records their triangle elements and
     * returns the new block id. Every array is grown before anything is written, so a failing
     * resize leaves the block count unchanged.
     */
    private int natbarvarmap_alloc(int num,int dim)
    {
      // Allocate nonlinear terms map
      int numelm, tmpidx;
      int task_numbarvar  =  task_numbarvar();
      {
        int maxnumbarvar =     natbarvar_idx.length;
        numelm = num*(dim*(dim+1)/2);
        if ( natbarvar_numbarvarelm+numelm >= maxnumbarvar )
        {
          // Grows by at least the current capacity, so the element arrays at least double and
          // repeated small allocations stay amortized.
          if(numelm < maxnumbarvar) numelm = maxnumbarvar;
          natbarvar_idx  = CommonTools.resize(natbarvar_idx,maxnumbarvar+numelm);
          natbarvar_i    = CommonTools.resize(natbarvar_i,maxnumbarvar+numelm);
          natbarvar_j    = CommonTools.resize(natbarvar_j,maxnumbarvar+numelm);
        }
        
        // natbarvarmap_ptr needs one entry more than natbarvarmap_num, because a block's end
        // offset is written at nblock+1.
        if( natbarvarmap_nblock+1 >= natbarvarmap_num.length ) {
            int m = natbarvarmap_num.length > 0 ? natbarvarmap_num.length * 2 : 32;
            natbarvarmap_num = CommonTools.resize(natbarvarmap_num,m);
            natbarvarmap_ptr = CommonTools.resize(natbarvarmap_ptr,m+1);
            {
                ModelVariable[] tmpbarvars = new ModelVariable[m]; 
                for(int i = 0; i < barvars.length; ++i ) 
                    tmpbarvars[i] = barvars[i];
                barvars = tmpbarvars;
            }
        }
        
        if ( task_numbarvar+num > natbarvar_dim.length )
        {
          int newsize = ( task_numbarvar+num < 2*natbarvar_dim.length ) ?
                        2*natbarvar_dim.length : task_numbarvar+num;
          natbarvar_dim  = CommonTools.resize(natbarvar_dim,newsize);
        }
        
        // Grows by at least num+1, so the end pointers written below stay in range.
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
        natbarvarmap_num[natbarvarmap_nblock] = num;
        natbarvarmap_ptr[natbarvarmap_nblock+1] = natbarvarmap_ptr[natbarvarmap_nblock]+num;
      }
      // Allocate slack variables
      task_append_barvar(dim,num);
      tmpidx = natbarvarmap_ptr[natbarvarmap_nblock];
      int numtmpelm = dim*(dim+1)/2;
      {
        long i = natbarvar_ptr[task_numbarvar];
        // Fills the lower triangle column by column with row k >= column j. Matrix h of the block
        // is placed numtmpelm entries after matrix h-1, so one pass over the triangle writes every
        // matrix.
        for(int j = 0; j < dim; ++j )
          for(int k = j; k < dim; ++k) {
            for(int h = 0; h < num; ++h) {
              natbarvar_idx[(int)(i+h*numtmpelm)] = tmpidx+h;
              natbarvar_i  [(int)(i+h*numtmpelm)] = k;
              natbarvar_j  [(int)(i+h*numtmpelm)] = j;
            }
            ++i;
          }
        
        // Each matrix in the block starts numtmpelm elements after the previous one; for dim=3 the
        // start offsets step by 6.
        for(int h = 0; h < num; ++h)
          natbarvar_ptr[tmpidx+h+1] = natbarvar_ptr[tmpidx+h] + numtmpelm;
      }
    
      // The block count is advanced only after the block's maps are filled; the id returned is the
      // block just written.
      natbarvarmap_nblock = natbarvarmap_nblock + 1;
      natbarvar_numbarvarelm += num*numtmpelm;
      return natbarvarmap_nblock-1;
    }

    private int natvarmap_alloc(int num)    
    {
      int handle = natvarmap.alloc(num);
      int maxidx = natvarmap.maxidx(handle)+1;
      int cap    = natvarmap.capacity();
      int numblock  = natvarmap.numblocks();
      
      if( natvarmap_idx.length < cap )
      {
        int len = natvarmap_idx.length;                    
        
        natvarmap_idx     = CommonTools.resize(natvarmap_idx, cap);
        // Slots beyond the old length are set to -1, so an unallocated slot is never read as task
        // variable 0.
        for (int i=len; i < cap; ++i) // make sure it is not a valid index
            natvarmap_idx[i] = -1;
        
        natvarmap_blockid = CommonTools.resize(natvarmap_blockid, cap);
      }

      // vars and natvarmap_type are indexed by block id, not by item, so they follow the block
      // count rather than the item capacity.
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
      // The task only ever grows: it gets just enough variables to cover the highest index of the
      // new block, and indexes that are already present are reused.
      if( this.task_numvar() < maxidx )
        task_append_var(maxidx - this.task_numvar());

      return handle;
    }
    
    /**
     * Reserves nz code columns and num code atoms, then advances both tops. Growth at least
     * doubles the arrays, and existing contents are copied over.
     */
    private void natconmap_codealloc(int nz,int num)
    {
      int new_nz  = nz  + natconmap_codenztop;
      int new_num = num + natconmap_codeatomtop;
      
      // Allocate columns
      if( new_nz+1 > natconmap_codeptr.length || new_nz > natconmap_codenidx.length ) {
        if( new_nz < 2*natconmap_codenidx.length )
          new_nz = 2*natconmap_codenidx.length;
                    
        long[] tmplong = natconmap_codenidx; natconmap_codenidx = new long[new_nz];
        // A pointer array needs one entry more than the array it indexes, so codeptr is sized
        // new_nz+1.
        int  [] tmpint = natconmap_codeptr;  natconmap_codeptr  = new int[new_nz+1];
        
        Tools.arraycopy(tmplong,0,natconmap_codenidx,0,tmplong.length);
        Tools.arraycopy(tmpint,0,natconmap_codeptr,0,tmpint.length);
      }

      // Allocate atoms
      if( new_num+1 > natconmap_cconst.length || new_num > natconmap_code.length ) {
        if( new_num < 2*natconmap_code.length )
          new_num = 2*natconmap_code.length;
        
        int  [] tmpint  = natconmap_code;   natconmap_code   = new int[new_num];
        // cconst is kept one entry longer than code.
        double[] tmpdbl = natconmap_cconst; natconmap_cconst = new double[new_num+1];
        
        Tools.arraycopy(tmpint,0,natconmap_code,0,tmpint.length);
        Tools.arraycopy(tmpdbl,0,natconmap_cconst,0,tmpdbl.length);

      }
      
      natconmap_codenztop += nz;
      natconmap_codeatomtop += num;
    }
    
    /**
     * Allocates num constraint rows in a new block and returns the block id. Per-row arrays follow
     * the item capacity, per-block arrays follow the block count, and task constraints are
     * appended only up to the highest index in use.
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
        // Slots beyond the old length are set to -1, so an unused row is never taken for task
        // constraint 0.
        for (int i=len; i < cap; ++i) // make sure it is not a valid index
            natconmap_idx[i] = -1;

        natconmap_blockid = CommonTools.resize(natconmap_blockid, cap);
        
        // The code row range arrays are per row, so they must grow together with natconmap_idx.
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

      if ( maxidx > task_numcon() )
        task_append_con(maxidx - task_numcon());

      return cid;
    }

    /**
     * Cones are appended as zero cones. natconemap_dim is resized on every call to match the block
     * count.
     */
    private int natconemap_alloc(int num)
    {
      int handle = natconemap.alloc(num);
      int maxidx = natconemap.maxidx(handle)+1;
    
      if( maxidx > task_numcone() )
        task_append_zerocones(maxidx-task_numcone());
      
      natconemap_dim = CommonTools.resize(natconemap_dim,natconemap.numblocks());
      return handle;
    }
    
    /**
     * Only positive entries are passed on; zero and negative entries are dropped, and each kept
     * value is narrowed to int.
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
     * Only positive entries are passed on; zero and negative entries are dropped, and each kept
     * value is narrowed to int.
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
}

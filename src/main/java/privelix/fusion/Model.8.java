package privelix.fusion;
import java.util.Arrays;

import privelix.fusion.Utils.StringIntMap;

/** Represents a conic optimization problem.
*/

public class Model extends BaseModel
{
  private WorkStack xs;
  private WorkStack ws;
  private WorkStack rs;
  private StringIntMap con_map;
  private ModelConstraint[] cons;
  private double[] natconmap_cconst;
  private int[] natconmap_code;
  private int[] natconmap_codeptr;
  private long[] natconmap_codenidx;
  private int[] natconmap_coderowptre;
  private int[] natconmap_coderowptrb;
  private int natconmap_codeatomtop;
  private int natconmap_codenztop;
  private int natconmap_numparameterized;
  private double[] param_value;
  private StringIntMap par_map;
  private Parameter[] parameters;
  private int[] natconmap_type;
  private int[] natconmap_idx;
  private long[] natconmap_slackidx;
  private int[] natconmap_blockid;
  private LinkedBlocks natconmap;
  private StringIntMap var_map;
  private ModelVariable[] barvars;
  private int[] natconemap_dim;
  private LinkedBlocks natconemap;
  private ModelVariable[] vars;
  private int[] natvarmap_idx;
  private LinkedBlocks natvarmap;
  private String model_name;

  public static String getVersion()
  { return BaseModel.env_getversion();  }

  // @function hasParameter
  // @param : name
  // Check if the model has a parameter with some given name.

  public boolean hasParameter(String name)
  {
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
    // This returns null when no parameter has this name.
    return par_map.hasItem(name) ? parameters[par_map.getItem(name)] : null;
  }
    
  // @function getConstraint
  // @param : idx
  // Obtain a reference to a constraint with some given index.
    
  // Output:
  // Reference to the indexed constraint. If a constraint is not present, a null reference is returned.

  public Constraint getConstraint(int idx)
  {
    return cons[idx] ;
  }

  // @function getConstraint
  // @param : name
  // Obtain a reference to a constraint with some given name.

  // Output:
  // Reference to the named constraint. If a constraint is not present, a null reference is returned.
  public Constraint getConstraint(String name)
  {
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
    return vars[index];
  }
    
  // @function getVariable
  // @param : name
  // Obtain a reference to a variable with some given name.

  // Output:
  // Reference to the named variable. If a variable is not present, a null reference is returned.

  public Variable getVariable(String name)
  {
    if (var_map.hasItem(name))
    {
      int item = var_map.getItem(name);
      // A negative entry marks a barvars slot, encoded as -(k+1); for example, item -3 gives
      // barvars[2], and 0 or more indexes vars directly.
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
    return model_name; 
  }
    
    // @member parameterValue
    // @param idx A list indexes of parameter cells whose values are requested.
    // Obtain the value of a list of parameter cells. All the parameters have
    // to come from the same model. The result is returned as a vector of double.
    protected double[] getParameterValue(int[] idx)
    {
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
      // value must hold at least idx.length entries, and each idx entry must be a valid
      // param_value index.
      for (int j = 0; j < idx.length; ++j)
        param_value[idx[j]] = value[j];
    }

    @Override
    public Model clone()
    {
      return new Model(this);
    }
    
    private Constraint constraint_(String name,   
				   Expression expr, ConeDomain dom)
  {
    
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError ("Duplicate constraint name '" + name + "'");
    
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError ("Duplicate constraint name '" + name + "'");
    
    if (dom.int_flag)
      throw new DomainError ("Integer domain not allowed in a constraint");
  
    // Evaluation leaves the result on rs; pop_expr exposes it through the rs fields read below.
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
    final boolean hassp     = rs.hassp ; 
    final int ptr_base      = rs.ptr_base ;
    final int nidxs_base    = rs.nidxs_base ;
    final int cof_base      = rs.cof_base ;
    final int codeptr_base  = rs.codeptr_base ;
    final int code_base     = rs.code_base ;
    final int cconst_base   = rs.cconst_base ;
    
    // The shape is copied out of rs.i32 because it is kept by the domain check and by the
    // constraint object.
    int[] shape  = Arrays.copyOfRange(i32,shape_base,shape_base+nd) ;
    
    if (dom.shape != null && !Set.match(shape,dom.shape))
      throw new DimensionError ("Mismatching expression and domain");
      
    // Without an explicit axis, cones run along the last dimension.
    final int axisidx  = dom.axisIsSet() ? dom.getAxis() : nd-1;
    final int axissize = shape[axisidx];
    
    int inner = 1;
    int outer = 1;
    // Total element count; any zero-length dimension makes it 0.
    int size  = 1;
    for (int i = 0; i < nd; ++i)
      size *= shape[i];
    
    for (int i = 0; i   < axisidx; ++i) outer *= shape[i];
    for (int i = axisidx+1; i < nd; ++i) inner *= shape[i];
    
    // There is one cone per combination of the non-axis indices; shape [2,3,4] with axis 1 gives 8
    // cones of size 3.
    int nconerows = outer*inner;

    // Cone sizes are checked before any variables or cones are allocated, so a bad size leaves the
    // model unchanged.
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
    int[] vidxs = new int[size];
    natvarmap.get(varidx,vidxs,0);

    int coneidx = natconemap_alloc(nconerows);

    // create cone variables

    for (int ii = 0; ii < size; ++ii)
      natvarmap_idx[ vidxs[ii] ] = varidx;
    task_var_putboundlist_fr(vidxs);
    
    int[] conevars;

    // When the cone axis is the last dimension, row-major order already keeps each cone's members
    // adjacent, so vidxs is used as it stands.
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

    int[] barowidxs = new int[nconerows];
    natconemap.get(coneidx,barowidxs,0);
    
    natconemap_dim [coneidx]  = axissize ;
    if      (dom.key == QConeKey.InQCone)
    {
      task_put_quadcones(barowidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InRotatedQCone)
    {
      task_put_rquadcones(barowidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InPExpCone)
    {
      task_put_pexpcones(barowidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InPPowCone)
    {
      // Every cone in the block gets the same alpha.
      double[] power = new double[nconerows]; Arrays.fill(power,0,nconerows,dom.alpha);
      task_put_ppowcones(barowidxs, axissize, nconerows, conevars, power);
    }
    else if (dom.key == QConeKey.InDExpCone)
    {
      task_put_dexpcones(barowidxs, axissize, nconerows, conevars);
    }
    else if (dom.key == QConeKey.InDPowCone)
    {
      double[] power = new double[nconerows]; Arrays.fill(power,0,nconerows,dom.alpha);
      task_put_dpowcones(barowidxs, axissize, nconerows, conevars, power);
    }
    else 
      throw new UnexpectedError("Internal error: Invalid cone type");
    
    // The cone variables get no Variable object of their own in vars.
    vars[ varidx ] = null;
    
    int rowidx   = natconmap_alloc(size);
    int[] rowidxs= new int[size];
    natconmap.get(rowidx,rowidxs,0);

    // The conic block type is varidx offset by 6, which keeps it above the codes 1, 2, 3 and 5
    // used for linear blocks.
    natconmap_type[rowidx] = varidx + 6;
    for (int i = 0; i < size; ++i)
      natconmap_slackidx[rowidxs[i]] = vidxs[i] + (long)1;
    for (int i = 0; i < size; ++i) natconmap_blockid[rowidxs[i]] = rowidx;
    // Conic rows record their position within the block here, whereas linear rows store the
    // block's first row index in natconmap_idx.
    for (int i = 0; i < size; ++i) natconmap_idx   [rowidxs[i]] = i;
    double[] zeros = new double[rowidxs.length];
    // Each row is fixed at zero, and putarows receives vidxs so the row is tied to its cone
    // variable; the cone restriction itself lies on those variables.
    task_con_putboundlist_fx(rowidxs,zeros);

    putarows(rowidxs, rs, nelem,nnz,ptr_base,nidxs_base,cof_base,vidxs);

    // nonzero code part
    if (ncodeatom == 0)
    {
      // no code: empty code ranges for all rows
      for (int i = 0; i < nelem; ++i)
      {
        // Equal begin and end give each row an empty code range.
        natconmap_coderowptrb[ rowidxs[i] ] = natconmap_codeatomtop;
        natconmap_coderowptre[ rowidxs[i] ] = natconmap_codeatomtop;
      }
    }
    else
    {
      boolean nocode = true;
      int numnz = 0, numatm = 0;
      // This first pass only counts, so natconmap_codealloc can reserve exactly numnz entries and
      // numatm atoms before filling.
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
    
      // The tops are read before allocating, so filling starts at the first newly reserved slot.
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
            
            // Only the end of entry nz is written here; its start is the end already recorded for
            // the entry before it.
            natconmap_codeptr[nz+1] = atom;
            
            natconmap_codenidx[nz  ] = i64[nidxs_base + k];
            nocode = (i64[nidxs_base + k] >= 0);
            nz += 1;
          }
        natconmap_coderowptre[ rowidxs[i] ] = nz;
      }
      
      // The counter grows by the number of parameterized entries added for this block.
      this.natconmap_numparameterized += numnz;
      if (!nocode)
      {
        throw new ParameterError ("Expression contains parameterized SDP non-zero");
      }
    }
    
    ModelConstraint con = new ConicConstraint(this,name,dom,shape,rowidx,rowidxs,vidxs) ;
    
    // The constraint is stored at the index of its first row block, the same key used in con_map.
    cons[rowidx] = con;
    // An empty name is not registered, so any number of unnamed constraints may exist.
    if (name .length() > 0)
      con_map.setItem(name,rowidx);
    return con ;
  }
    
    private Constraint constraint_(String name,   
				   Expression expr, LinearDomain dom)
  {
    if (name.length() > 0  && hasConstraint(name))
      throw new NameError ("Duplicate constraint name '" + name + "'");
    if (dom.cardinal_flag) 
      throw new DomainError ("Integer domain not allowed in a constraint");
    
    new ExprDense(new ExprOptimizeCode(new ExprCompress(expr))).eval(rs,ws,xs);
    rs.pop_expr();

    final int [] i32      = rs.i32; 
    final long[]   i64      = rs.i64;
    final double[] f64      = rs.f64;

    final int nd           = rs.nd;
    final int nelem        = rs.nelem;
    final int nnz          = rs.nnz;
    final boolean hassp    = rs.hassp; 
    final int ncodeatom    = rs.ncodeatom;

    final int shape_base   = rs.shape_base ;
    final int ptr_base     = rs.ptr_base ;
    final int nidxs_base   = rs.nidxs_base ;
    final int cof_base     = rs.cof_base ;
    final int codeptr_base = rs.codeptr_base;
    final int code_base    = rs.code_base;
    final int cconst_base  = rs.cconst_base;
    
    int[] shape     = Arrays.copyOfRange(i32,shape_base,shape_base+nd) ;
    
    int size = 1;
    for (int v : shape) size *= v;
    if (dom.shape != null && ! Set.match(shape,dom.shape))
      throw new DimensionError ("Mismatching expression and domain");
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
    // With no bound given, every row is bounded by 0.
    if (bnd == null)
      bndarray = new double[rowidxs.length];
    else if (scalable)
    {
      // A scalable domain spreads its single bound bnd[0] to every row.
      bndarray = new double[rowidxs.length]; Arrays.fill(bndarray,0,bndarray.length,bnd[0]);
    }
    else
      if (sp != null)
      {
        int[] nxt = new int[nd];
        nxt[nd-1] = 1;
        // These are row-major strides: shape [2,3,4] gives nxt [12,4,1], and sparse index (1,2,3)
        // maps to 12+8+3=23.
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
        int[] nxt = new int[nd];
        nxt[nd-1] = 1;
        for (int i = 1; i < nd; ++i)
          nxt[nd-i-1] = nxt[nd-i] * shape[nd-i];
        bndarray   = new double[rowidxs.length];
      }
      else
      {
        // A dense bound must have at least one entry per row.
        bndarray = new double[rowidxs.length];
        for (int i = 0; i < rowidxs.length; ++i)
          bndarray[i] = bnd[i];
      }
    
    for (int i = 0; i < rowidxs.length; ++i)
    {
      // Linear rows store the block's first row index here and 0 as the slack index, meaning no
      // slack.
      natconmap_idx    [ rowidxs[i] ] = rowidx;
      natconmap_slackidx[ rowidxs[i] ] = 0;
    }
    
    if (dom.key == RelationKey.IsFree)
    {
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
        natconmap_coderowptrb[ rowidxs[i] ] = natconmap_codeatomtop;
        natconmap_coderowptre[ rowidxs[i] ] = natconmap_codeatomtop;
      }
    }
    else
    {
      // Parameterized coefficients are recorded per row by replace_row_code.
      replace_row_code(rs, rowidxs, ptr_base,nidxs_base,codeptr_base,code_base,cconst_base);
    }
    LinearConstraint con   = new LinearConstraint(this,name,rowidx,shape,rowidxs);
    
    cons[rowidx] = con;
    
    if (name.length() > 0) con_map.setItem(name,rowidx);
    
    return con ;
      }

}

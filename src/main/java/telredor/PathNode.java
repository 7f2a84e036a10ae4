package telredor;

/**
 * 寻路节点
 * @see TileMap#findPath(int, int, int, int)
 */
final class PathNode{
	/**
	 * 移动力
	 */
	int cost;
	/**
	 * 启发式移动力
	 * 用于逼近目标
	 */
	int heuristic;
	int total;
	
	/**
	 * 节点位置
	 */
	int col,row;
	PathNode parent;
	
	/**
	 * 构造节点
	 * @param map 节点所在的地图
	 * @param col 节点的列
	 * @param row 节点的行
	 * @param cost 节点的移动力
	 * @param heuristic 启发式移动力
	 */
	public PathNode(TileMap map,int col,int row,int cost,int heuristic){
		this.col = col;
		this.row = row;
		this.cost = cost;
		this.heuristic = heuristic;
				
		// total is fixed here; whoever changes cost must recompute it, as findPath does.
		this.total = this.cost+this.heuristic;
	}
}

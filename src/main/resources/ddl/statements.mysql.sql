selectOffset=OFFSET %d;
selectTopLimit=LIMIT %d;
selectNextLimit=LIMIT %d;
ObjectChange_Select=SELECT * FROM ObjectChange {filter} {order} {limit} {offset};
ObjectChange_Where=WHERE;
ObjectChange_Order=ORDER BY changeId;

selectOffset=OFFSET %d ROWS;
selectTopLimit=FETCH FIRST %d ROWS ONLY;
selectNextLimit=FETCH NEXT %d ROWS ONLY;
ObjectChange_Select=SELECT * FROM ObjectChange {filter} {order} {offset} {limit};
ObjectChange_Where=WHERE;
ObjectChange_Order=ORDER BY changeId;

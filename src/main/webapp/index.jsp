<jsp:forward page="/action" />

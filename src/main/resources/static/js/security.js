// Posts a form's fields as JSON (or a file form as multipart) and shows the answer in the element
// with the form's data-result id; the CSRF token, where the page has one, goes along as a header.
function postForm(form, json, onSuccess) {
	var headers = { 'X-Requested-With': 'XMLHttpRequest' };
	var token = document.querySelector('meta[name=_csrf]');
	if (token) {
		headers[document.querySelector('meta[name=_csrf_header]').content] = token.content;
	}
	var body = new FormData(form);
	if (json) {
		headers['Content-Type'] = 'application/json';
		body = JSON.stringify(Object.fromEntries(body));
	}
	fetch(form.action, { method: 'POST', headers: headers, body: body })
		.then(function(response) { return response.json(); })
		.then(function(answer) {
			var messages = (answer.errors || []).map(function(error) { return error.message; });
			document.getElementById(form.dataset.result).innerHTML = [answer.message].concat(messages).filter(Boolean).join('<br>');
			if (answer.success && onSuccess) {
				onSuccess();
			}
		});
	return false;
}

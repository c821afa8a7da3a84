// Loaded by AdminScreenIT's page beside the admin screen: works the screen with DOM events, as a
// technician's clicks would, and writes what it saw into #it-result, one line a step.
(function () {
	var out = [];
	function all(selector) {
		return [].slice.call(document.querySelectorAll(selector));
	}
	function cell(text) {
		return all('.sg-grid td').filter(function (td) { return td.textContent == text; })[0];
	}
	function button(text) {
		return all('button').filter(function (b) { return b.textContent == text; }).pop();
	}
	function click(element, ctrl) {
		element.dispatchEvent(new MouseEvent('click', { bubbles: true, cancelable: true, ctrlKey: !!ctrl }));
	}
	function notes() {
		return all('.sg-msg').map(function (m) { return m.textContent; }).filter(Boolean).join(' | ');
	}
	function closeNotes() {
		all('button').filter(function (b) { return b.textContent == 'OK'; }).forEach(function (b) { click(b); });
	}
	// the groups request of the transfer dialog answers 404
	var open = XMLHttpRequest.prototype.open;
	XMLHttpRequest.prototype.open = function (method, url) {
		arguments[1] = url.replace('/rest/ldap/groups', '/rest/ldap/no-such-list');
		return open.apply(this, arguments);
	};
	var steps = [
		function () { click(button('Edit Comments')); },
		function () { out.push('edit comments with no session selected: ' + notes()); closeNotes(); },
		function () { click(cell('itlabview')); },
		function () { click(cell('itlabview'), true); },
		function () { out.push('session deselected, edit comments disabled: ' + button('Edit Comments').disabled); },
		function () { click(cell('itlabview')); },
		function () { click(cell('itstud1')); },
		function (next) { setTimeout(next, 65000); },
		function () { out.push('a minute later, students selected: ' + all('.sg-grid').pop().querySelectorAll('tr.sg-sel').length); },
		function () { click(button('Transfer user(s)')); },
		function (next) { setTimeout(next, 2000); },
		function () { out.push('groups request failed: ' + notes() + '; group rows: ' + all('.sg-grid').pop().querySelectorAll('tr').length); closeNotes(); },
		function () { click(all('.sg-close').pop()); },
		function () { click(button('Edit Comments')); },
		function () {
			var editor = all('textarea').pop();
			editor.focus();
			editor.value = 'removed before saving';
			editor.blur();
		},
		function () { click(all('td.sg-rm').pop()); },
		function () { click(button('Save Changes')); },
		function (next) {
			var request = new XMLHttpRequest();
			request.open('GET', '../rest/labsession');
			request.onload = function () {
				var s = JSON.parse(request.responseText).filter(function (s) { return s.labComputer == 'itlabview'; })[0];
				out.push('session comments after save: ' + s.comments.length);
				next();
			};
			request.send();
		},
		function () { click(all('.gwt-MenuItem').filter(function (m) { return m.textContent.indexOf('File') == 0; })[0]); },
		function () { click(all('.gwt-MenuItem').filter(function (m) { return m.textContent == 'User Messages...'; })[0]); },
		function () {
			var start = all('.sg-body').pop().querySelector('input.gwt-TextBox');
			start.value = '';
			start.dispatchEvent(new Event('change'));
			click(button('Get Users'));
		},
		function () { out.push('user messages with no start date: ' + notes()); }
	];
	function run() {
		if (!steps.length) {
			var result = document.createElement('pre');
			result.id = 'it-result';
			result.textContent = out.join('\n');
			document.body.appendChild(result);
			return;
		}
		var step = steps.shift();
		if (step.length) {
			step(function () { setTimeout(run, 500); });
		} else {
			step();
			setTimeout(run, 500);
		}
	}
	(function ready() {
		setTimeout(cell('itlabview') ? run : ready, 500);
	})();
})();

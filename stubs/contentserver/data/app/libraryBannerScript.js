document.write('<div style="background:#1e5aa8;color:#ffffff;padding:8px;text-align:center">Sample Magazine: subscribe for a year</div>');
